/*
 * Bridges Flutter channels to Android. As a message reply, it turns a key event response into a
 * handled flag for an EventResponseHandler. As a method handler, it shares a readable file through
 * a FileProvider and a system chooser. What target holds depends on the role: for replies it is
 * another PlatformChannelHandler whose own target is the response handler, and for method calls it
 * is the Activity.
 */
package app.bridge;

import androidx.core.content.FileProvider;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two channels: reply reads a key event "handled" reply and onMethodCall handles the "shareFile" method.
 */
public final class PlatformChannelHandler implements MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Object> {
    /**
     * Untyped so one class can serve both roles. Each method casts it to the type its role needs.
     */
    public final Object target;

    public void reply(Object reply) {
        PlatformChannelHandler inner = (PlatformChannelHandler) target;
        boolean handled;
        try {
            final JSONObject message = (JSONObject) reply;
            // A null reply counts as unhandled. A missing or non-boolean "handled" key throws
            // JSONException, which is also treated as unhandled.
            handled = message != null && message.getBoolean("handled");
        } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            handled = false;
        }
        ((KeyEventChannel.EventResponseHandler) inner.target).onFrameworkResponse(handled);
    }

    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final Activity context = (Activity) target;
        if (!"shareFile".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String path = (String) call.argument("path");
        // Missing, empty and relative paths all get the same "unreadable" code before the file
        // system is touched.
        if (path == null || path.length() == 0 || !new File(path).isAbsolute()) {
            result.error("unreadable", null, null);
            return;
        }
        File file = new File(path);
        try {
            if (!file.isFile() || !file.canRead()) {
                result.error("unreadable", null, null);
                return;
            }
            // Optional "bytes" argument, read as Number so either an Integer or a Long from the
            // channel works. When present, the current size must match it exactly: for example,
            // bytes 2048 against a 2050-byte file reports "changed".
            Number expectedSize = (Number) call.argument("bytes");
            long size;
            // Opening the file to read its size means an unreadable file surfaces as an
            // IOException or SecurityException, which the catch below maps to "unreadable".
            try (FileInputStream fis = new FileInputStream(file)) {
                size = fis.getChannel().size();
            }
            if (expectedSize != null && size != expectedSize.longValue()) {
                result.error("changed", null, null);
                return;
            }
            Uri uri;
            try {
                // The authority is the package name plus ".savedphotos". A file the provider
                // cannot map throws IllegalArgumentException, which is reported as success(false)
                // rather than as an error.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".savedphotos", file);
            } catch (IllegalArgumentException e) {
                result.success(false);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The MIME type comes from the provider for this URI, with a generic binary type as
            // the fallback.
            String type = context.getContentResolver().getType(uri);
            if (type == null) {
                type = "application/octet-stream";
            }
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The clip data carries the URI together with the read grant, which lets the receiving
            // app read it.
            intent.setClipData(ClipData.newRawUri(file.getName(), uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Success is reported as soon as the chooser starts; it does not say whether the user
            // actually shared anything. A missing chooser activity becomes "no_chooser".
            context.startActivity(Intent.createChooser(intent, null));
            result.success(true);
        } catch (ActivityNotFoundException e) {
            result.error("no_chooser", null, null);
        } catch (IOException | SecurityException e) {
            result.error("unreadable", null, null);
        }
    }

    public PlatformChannelHandler(Object obj) {
        target = obj;
    }
}
