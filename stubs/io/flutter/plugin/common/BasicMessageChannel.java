// Stand-in for the Flutter embedding's message channel reply (no registry serves the Flutter engine).
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
