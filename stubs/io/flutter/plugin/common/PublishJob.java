// Stand-in for the Flutter embedding's event channel (no registry serves the Flutter engine): the
// messenger (sender) and name that events go out on, and the encoder they go through.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public final class PublishJob {
    public final FlutterEngine sender;

    public final String name;

    /**
     * A fixed JSON codec, whereas Flutter's EventChannel defaults to StandardMethodCodec.
     */
    public final JsonCodec encoder = new JsonCodec();

    public PublishJob(FlutterEngine sender, String name) {
        this.sender = sender;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        sender.setStreamHandler(name, new PublisherSlot(this, handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, HostPublisher events);

        void onCancel(Object arguments);
    }
}
