/*
 * Runs on the main handler after a resolve attempt. If the service is still the one that was being
 * resolved and has an IPv4 address and a positive port, it builds a details map and stores it as a
 * CameraRecord stamped with elapsed realtime. Hosts are republished only when the details differ
 * from the previous record. Resolution always moves on to the next service, whether or not a
 * record was stored.
 */
package app.bridge;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;

import android.net.Network;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import cn.zennovia.zennovia_mobile.MainActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ServiceResolvedTask implements Runnable {
    public final MainActivity activity;

    public final NsdServiceInfo serviceInfo;

    public final String serviceName;

    public final NsdServiceInfo previous;

    public final void run() {
        Map attributes;
        // Cleared on every outcome, including a failed resolve where serviceInfo is null.
        activity.resolving = false;
        InetAddress inetAddress = serviceInfo != null ? serviceInfo.getHost() : null;
        // Only IPv4 hosts are accepted. An IPv6 host leaves ip null, so no record is stored.
        Inet4Address inet4Address = inetAddress instanceof Inet4Address ? (Inet4Address) inetAddress : null;
        String ip = inet4Address != null ? inet4Address.getHostAddress() : null;
        LinkedHashMap resolved = activity.resolvedServices;
        // Ignore results for services that were lost or replaced while resolving
        if (resolved.get(serviceName) != this.previous) resolved = null;
        if (resolved != null && serviceInfo != null && ip != null && serviceInfo.getPort() > 0) {
            Integer port = serviceInfo.getPort();
            attributes = serviceInfo.getAttributes();
            Map map = new LinkedHashMap(MapsKt.mapCapacity(attributes.size()));
            Iterator iterator = attributes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Object key = entry.getKey();
                byte[] bytes = (byte[]) entry.getValue();
                // TXT keys without a value map to an empty string.
                if (bytes == null) bytes = new byte[0];
                map.put(key, new String(bytes, Charsets.UTF_8));
            }
            // Insertion order fixes the keys as ip, port, name, txt, and then network when
            // present.
            LinkedHashMap details = new LinkedHashMap(MapsKt.mapCapacity(4));
            MapsKt.putAll(details, new Pair[]{
                    new Pair("ip", ip),
                    new Pair("port", port),
                    new Pair("name", serviceName),
                    new Pair("txt", map)
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Network network = serviceInfo.getNetwork();
                if (network != null) {
                    // The network handle is only added on API 33 and above, where NsdServiceInfo
                    // exposes getNetwork.
                    details.put("network", network.getNetworkHandle());
                }
            }
            CameraRecord previousRecord = activity.hostsByName.put(serviceName, new CameraRecord(details, SystemClock.elapsedRealtime()));
            // attributes is reused here to hold the previous details for the comparison below.
            if (previousRecord != null) attributes = previousRecord.details;
            else attributes = null;
            // Map equality compares contents, so re-resolving identical data only refreshes seenAt
            // without publishing.
            if (!Objects.equals(attributes, details)) {
                activity.publishHosts();
            }
        }
        activity.resolveNextService();
    }

    public ServiceResolvedTask(MainActivity activity, NsdServiceInfo serviceInfo, String serviceName, NsdServiceInfo previous) {
        this.activity = activity;
        this.serviceInfo = serviceInfo;
        this.serviceName = serviceName;
        this.previous = previous;
    }
}
