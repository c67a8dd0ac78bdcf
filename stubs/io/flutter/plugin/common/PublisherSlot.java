// Stand-in for the Flutter embedding's event stream request handler (no registry serves the
// Flutter engine): each listen from the Dart side opens a new HostPublisher and closes the one before.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class PublisherSlot {
    public final PublishJob job;

    public final AtomicReference<HostPublisher> activePublisher = new AtomicReference<>();

    private final PublishJob.StreamHandler handler;

    public PublisherSlot(PublishJob job, PublishJob.StreamHandler handler) {
        this.job = job;
        this.handler = handler;
    }

    public void onListen(Object arguments) {
        onCancel(null);
        HostPublisher publisher = new HostPublisher(this);
        activePublisher.set(publisher);
        handler.onListen(arguments, publisher);
    }

    public void onCancel(Object arguments) {
        HostPublisher previous = activePublisher.getAndSet(null);
        // A cancel with no active stream is ignored here, whereas Flutter's handler replies with
        // an error.
        if (previous != null) {
            previous.closed.set(true);
            handler.onCancel(arguments);
        }
    }
}
