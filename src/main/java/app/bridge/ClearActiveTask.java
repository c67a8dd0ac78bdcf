/*
 * Runnable posted after discovery fails to start. It clears the activity's discoveryListener only
 * if that field still holds this listener, so a failure from an older listener cannot drop a newer
 * one.
 */
package app.bridge;

import cn.zennovia.zennovia_mobile.MainActivity;

public final class ClearActiveTask implements Runnable {
    public final MainActivity activity;

    public final NsdDiscoveryListener listener;

    public final void run() {
        NsdDiscoveryListener nsdListener = listener;
        if (activity.discoveryListener == nsdListener) activity.discoveryListener = null;
    }

    public ClearActiveTask(MainActivity activity, NsdDiscoveryListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
