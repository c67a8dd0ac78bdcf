// Stand-in for the Flutter embedding's message codec (no registry serves the Flutter engine): an
// event goes over the channel as the UTF-8 JSON of a one-element array.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCodec {
    public ByteBuffer encode(Object event) {
        return ByteBuffer.wrap(new JSONArray().put(JSONObject.wrap(event)).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Object decode(ByteBuffer message) {
        try {
            // Reads element 0 of any array, whereas JSONMethodCodec raises three-element error
            // envelopes as FlutterException.
            return new JSONArray(StandardCharsets.UTF_8.decode(message.duplicate()).toString()).get(0);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid envelope", e);
        }
    }
}
