package app.bridge;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import cn.zennovia.zennovia_mobile.MainActivity;

/**
 * Hands resolve results to the activity handler so shared maps are touched only there.
 */
public final class NsdResolveListener implements NsdManager.ResolveListener {

    public final MainActivity activity;

    public final String serviceType;

    public final NsdServiceInfo serviceInfo;

    /**
     * Failure posts a null info so the resolving flag is still cleared and the queue moves on.
     */
    public final void onResolveFailed(NsdServiceInfo info, int i) {
        final MainActivity activity = this.activity;
        activity.mainHandler().post(new ServiceResolvedTask(activity, null, serviceType, serviceInfo));
    }

    public final void onServiceResolved(NsdServiceInfo _info) {
        final MainActivity activity = this.activity;
        activity.mainHandler().post(new ServiceResolvedTask(activity, _info, serviceType, serviceInfo));
    }

    public NsdResolveListener(MainActivity activity, String serviceType, NsdServiceInfo serviceInfo) {
        this.activity = activity;
        this.serviceType = serviceType;
        this.serviceInfo = serviceInfo;
    }
}
