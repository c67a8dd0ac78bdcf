/*
 * Applies a found event (mode 0) or a lost event (any other mode) on the main handler. Either is
 * ignored unless the posting listener is still the activity's current discoveryListener. A found
 * service is recorded by name in resolvedServices and discoveredServices and triggers
 * resolveNextService. A lost service is removed from both maps and from hostsByName.
 */
package app.bridge;

import android.net.nsd.NsdServiceInfo;

import cn.zennovia.zennovia_mobile.MainActivity;

import java.util.Map;

public final class ServiceUpdateTask implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final NsdDiscoveryListener listener;

    public final NsdServiceInfo info;

    public final void run() {
        switch (this.mode) {
            case 0:
                final NsdDiscoveryListener listener = this.activity.discoveryListener;
                final Map resolved = this.activity.resolvedServices;
                if (listener == this.listener) {
                    final NsdServiceInfo info = this.info;
                    // A repeated found event for a name already recorded is ignored, so the first
                    // NsdServiceInfo stays until the service is lost.
                    if (!resolved.containsKey(info.getServiceName())) {
                        // ServiceResolvedTask later compares the entry stored here by reference.
                        resolved.put(info.getServiceName(), info);
                        this.activity.discoveredServices.put(info.getServiceName(), info);
                        this.activity.resolveNextService();
                    }
                }
                break;
            default:
                final NsdDiscoveryListener discoveryListener = this.activity.discoveryListener;
                final Map resolved2 = this.activity.resolvedServices;

                if (discoveryListener != this.listener) break;
                final NsdServiceInfo info2 = this.info;
                resolved2.remove(info2.getServiceName());
                this.activity.discoveredServices.remove(info2.getServiceName());
                // Hosts are only republished when a resolved record existed for this name.
                if (this.activity.hostsByName.remove(info2.getServiceName()) != null) {
                    this.activity.publishHosts();
                }
        }
    }

    public ServiceUpdateTask(MainActivity activity, NsdDiscoveryListener listener, NsdServiceInfo info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.listener = listener;
        this.info = info;

    }
}
