/*
 * One Runnable whose mode selects the work. Mode 0 prunes camera records older than 45 seconds,
 * republishes hosts if any were removed, and restarts discovery. Mode 1 delivers a pending result.
 * Any other mode releases a locked screen orientation. It does so when the device is in portrait
 * and the user rotation setting equals the saved lastRotation, or otherwise when auto-rotate is
 * not switched off.
 */
package app.bridge;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.provider.Settings;

import cn.zennovia.zennovia_mobile.MainActivity;

import java.util.Iterator;

public final class OrientationResetTask implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final void run() {
        switch (this.mode) {
            case 0:
                // This is the same clock used to stamp seenAt, so ages are not affected by changes
                // to the wall clock.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                boolean removed = false;
                Iterator<CameraRecord> iterator = activity.hostsByName.values().iterator();
                // Drop cameras that have not been seen for 45 seconds
                while (iterator.hasNext()) {
                    final CameraRecord it = iterator.next();
                    // Example: a record seen at 10,000 ms is removed once now reaches 55,000 ms,
                    // since 55,000 minus 10,000 is 45,000.
                    if (elapsedRealtime - it.seenAt >= 45000L) {
                        iterator.remove();
                        removed = true;
                    }
                }
                // Hosts are published once per sweep, not once per removed record.
                if (removed) {
                    activity.publishHosts();
                }
                // Discovery is stopped and restarted on every mode-0 run, even when nothing was
                // pruned.
                activity.stopDiscovery();
                activity.discoverPtp();
                return;
            case 1:
                activity.deliverPendingResult();
                return;
            default:
                // Without a lock there is nothing to release.
                if (!activity.orientationLocked) return;
                // Release the locked orientation once the user rotation matches the saved one or auto-rotate is on
                release: {
                    Resources resources = activity.getResources();
                    // Only in portrait is the user rotation compared with the saved one.
                    if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // A missing setting yields -1.
                        int rotation = Settings.System.getInt(activity.getContentResolver(), Settings.System.USER_ROTATION, -1);
                        final Integer lastRotation = activity.lastRotation;
                        // A match jumps straight to the release below, skipping the auto-rotate
                        // check.
                        if (lastRotation != null && rotation == lastRotation) break release;
                    }
                    // Auto-rotate off (0) keeps the lock. A missing setting defaults to 1, which
                    // releases it.
                    if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0) {
                        return;
                    }
                }
                // Both fields are reset together, so a later run finds no lock and no saved
                // rotation.
                activity.orientationLocked = false;
                activity.lastRotation = null;
                // An unspecified orientation hands it back to the system.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public OrientationResetTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
