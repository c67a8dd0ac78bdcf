// Stand-in for the Flutter engine (a renderer and host that no registry serves). It renders
// nothing; it plays the Dart side instead: a caller invokes a method on a named channel and reads
// the reply, listens to and cancels an event stream, and reads what the app sent on it.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.JsonCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PublisherSlot;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements EngineHandle {
    public final FlutterJNI flutterJNI = new FlutterJNI();

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();

    private final Map<String, PublisherSlot> streamSlots = new HashMap<>();

    private final Map<String, List<ByteBuffer>> messages = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, PublisherSlot slot) {
        streamSlots.put(channel, slot);
    }

    /** Takes a message the app sends to the Dart side. */
    public void send(String channel, ByteBuffer message) {
        // Only stored for sent(), whereas Flutter's engine delivers the message to Dart and may
        // get a reply.
        messages.computeIfAbsent(channel, name -> new ArrayList<>()).add(message);
    }

    /** The Dart side calls a method; a channel without a handler answers not implemented. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public void listen(String channel, Object arguments) {
        streamSlots.get(channel).onListen(arguments);
    }

    public void cancel(String channel, Object arguments) {
        streamSlots.get(channel).onCancel(arguments);
    }

    /** The events sent on a channel so far, decoded. */
    public List<Object> sent(String channel) {
        List<Object> events = new ArrayList<>();
        for (ByteBuffer message : messages.getOrDefault(channel, new ArrayList<>())) {
            events.add(JsonCodec.decode(message));
        }
        return events;
    }

    /** Keeps the display metrics last reported to the engine. */
    public static final class FlutterJNI {
        public int updates;

        public int displayId;

        public float width;

        public float height;

        public float density;

        /**
         * Only records the values and counts calls, whereas Flutter's FlutterJNI passes them to
         * the native engine.
         */
        public void updateDisplayMetrics(int displayId, float width, float height, float density) {
            updates++;
            this.displayId = displayId;
            this.width = width;
            this.height = height;
            this.density = density;
        }
    }

    /** What the Dart side gets back from a method call; answered stays false until a reply comes. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;

        public boolean notImplemented;

        public Object value;

        public String errorCode;

        public String errorMessage;

        public Object errorDetails;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return answered ? "success " + value : "no reply yet";
        }
    }
}
