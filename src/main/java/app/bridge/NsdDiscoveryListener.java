/*
 * Receives NsdManager discovery callbacks and posts found, lost and start-failure events to the
 * activity's main handler as tasks. The activity's service maps are then changed from those tasks
 * rather than in the callback. Started, stopped and stop-failure events are ignored.
 */
package app.bridge;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import cn.zennovia.zennovia_mobile.MainActivity;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final MainActivity activity;

    public final void onDiscoveryStarted(String serviceType) {
    }

    public final void onDiscoveryStopped(String serviceType) {
    }

    public final void onServiceFound(NsdServiceInfo service) {
        // Mode 0 is the found path. Each task carries this listener so it can ignore events from a
        // listener that is no longer the active one.
        activity.mainHandler().post(new ServiceUpdateTask(activity, this, service, 0));
    }

    public final void onServiceLost(NsdServiceInfo service) {
        activity.mainHandler().post(new ServiceUpdateTask(activity, this, service, 1));
    }

    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // A failed start leaves nothing to stop, so the listener is only cleared from the
        // activity.
        activity.mainHandler().post(new ClearActiveTask(activity, this));
    }

    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    public NsdDiscoveryListener(MainActivity activity) {
        this.activity = activity;

    }
}
