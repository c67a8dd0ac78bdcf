// Stand-in for the Flutter embedding's event sink (no registry serves the Flutter engine): closed
// once the Dart side cancels, or listens again, while slot holds the one that is active.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unlike EventSink, it has no send methods.
 */
public final class HostPublisher {
    public final PublisherSlot slot;

    public final AtomicBoolean closed = new AtomicBoolean();

    public HostPublisher(PublisherSlot slot) {
        this.slot = slot;
    }
}
