// Stand-in for the Flutter embedding's key-event channel (no registry serves the Flutter engine):
// its responder is told whether the framework handled the key event.
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
