package app.bridge;

import D.a_2;
import F.D_2;
import P.l_2;
import Q.b_2;
import Q.k_2;
import g.d_2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two channels: o reads a key event "handled" reply and n handles the "shareFile" method.
 */
public final class PlatformChannelHandler implements k_2, b_2 {
    public final Object target;

    public void o(Object obj) {
        PlatformChannelHandler _this = (PlatformChannelHandler) target;
        boolean booleanValue;
        try {
            final JSONObject obj2 =(JSONObject) obj;
            // A null message counts as not handled.
            booleanValue = obj2 != null && obj2.getBoolean("handled");
        } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            booleanValue = false;
        }
        ((D_2) _this.target).a(booleanValue);
    }

    public void n(a_2 call, l_2 result) {
        final Activity context = (Activity) target;
        if (!Intrinsics.areEqual((String) call.c, "shareFile")) {
            result.b();
            return;
        }
        // The path must be non-empty and absolute before any file access.
        String path = (String) call.x("path");
        if (path == null || path.length() == 0 || !new File(path).isAbsolute()) {
            result.a("unreadable", null, null);
            return;
        }
        File file = new File(path);
        try {
            if (!file.isFile() || !file.canRead()) {
                result.a("unreadable", null, null);
                return;
            }
            // "bytes" is optional; when given, the current size must match it or "changed" is
            // returned.
            Number expectedSize = (Number) call.x("bytes");
            Long size;
            if (expectedSize != null) {
                size = Long.valueOf(expectedSize.longValue());
            } else {
                size = null;
            }
            long size1;
            try (FileInputStream fis = new FileInputStream(file)) {
                size1 = fis.getChannel().size();
            }
            if (size != null && size1 != size.longValue()) {
                result.a("changed", null, null);
                return;
            }
            Uri uri;
            try {
                // The authority is the package name plus ".savedphotos"; an
                // IllegalArgumentException answers false, not an error code.
                uri = d_2.d(context, context.getPackageName() + ".savedphotos", file);
            } catch (IllegalArgumentException e) {
                result.d(Boolean.valueOf(false));
                return;
            }
            Intent intent = new Intent("android.intent.action.SEND");
            String type = context.getContentResolver().getType(uri);
            if (type == null) {
                // Fallback when the resolver reports no MIME type.
                type = "application/octet-stream";
            }
            intent.setType(type);
            intent.putExtra("android.intent.extra.STREAM", uri);
            // The clip data carries the URI together with flag 1, which grants read permission to
            // the receiving app.
            intent.setClipData(ClipData.newRawUri(file.getName(), uri));
            intent.addFlags(1);
            context.startActivity(Intent.createChooser(intent, null));
            result.d(Boolean.valueOf(true));
        } catch (ActivityNotFoundException e) {
            result.a("no_chooser", null, null);
        } catch (IOException | SecurityException e) {
            result.a("unreadable", null, null);
        }
    }

    public PlatformChannelHandler(Object obj) {
        target = obj;
    }
}
