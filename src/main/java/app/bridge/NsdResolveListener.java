/*
 * Forwards the outcome of resolving one service to the activity's main handler as a
 * ServiceResolvedTask. A failure posts a null resolved info, so that task stores no record but
 * still moves on to the next service.
 */
package app.bridge;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import cn.zennovia.zennovia_mobile.MainActivity;

public final class NsdResolveListener implements NsdManager.ResolveListener {

    public final MainActivity activity;

    public final String serviceName;

    /**
     * The service info captured before resolving. ServiceResolvedTask compares it with the current
     * map entry to drop stale results.
     */
    public final NsdServiceInfo serviceInfo;

    public final void onResolveFailed(NsdServiceInfo info, int errorCode) {
        activity.mainHandler().post(new ServiceResolvedTask(activity, null, serviceName, serviceInfo));
    }

    public final void onServiceResolved(NsdServiceInfo info) {
        activity.mainHandler().post(new ServiceResolvedTask(activity, info, serviceName, serviceInfo));
    }

    public NsdResolveListener(MainActivity activity, String serviceName, NsdServiceInfo serviceInfo) {
        this.activity = activity;
        this.serviceName = serviceName;
        this.serviceInfo = serviceInfo;
    }
}
