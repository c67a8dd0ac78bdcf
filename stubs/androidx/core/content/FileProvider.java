// Stand-in for AndroidX FileProvider's getUriForFile (not served by a registry here): maps a file
// under the app's own files or cache folder to a content URI of the given authority, and refuses
// any other file.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            // AndroidX reads the roots from the provider's path XML, but this stub hard-codes the
            // files and cache folders under those names.
            String[] names = {"files", "cache"};
            File[] roots = {context.getFilesDir(), context.getCacheDir()};
            for (int index = 0; index < roots.length; index++) {
                String root = roots[index].getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    String relative = path.substring(root.length() + 1);
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(Uri.encode(names[index]) + '/' + Uri.encode(relative, "/")).build();
                }
            }
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
