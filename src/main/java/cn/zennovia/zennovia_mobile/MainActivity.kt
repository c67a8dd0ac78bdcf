/*
 * Hosts the Flutter engine and registers platform channels for fullscreen, battery, camera Wi-Fi,
 * app update, camera discovery and sharing, plus an event stream of camera hosts. Camera discovery
 * browses for _ptp._tcp services through NsdManager and queues found services in
 * discoveredServices. It resolves them one at a time, using the resolving flag as a guard, and
 * reports hosts from hostsByName. Any pending result is answered with a hosts report, after which
 * resetState stops discovery, clears the maps, cancels both timeout tasks and releases the
 * multicast lock. Rotation settings are observed from onCreate until onDestroy.
 */
package cn.zennovia.zennovia_mobile

import app.bridge.CameraRecord
import app.bridge.NsdDiscoveryListener
import app.bridge.NsdResolveListener
import app.bridge.MethodCallHandler
import app.bridge.OrientationResetTask
import app.bridge.PlatformChannelHandler
import app.bridge.RotationSettingObserver
import app.bridge.ServiceProvider
import app.bridge.ServiceResolvedTask
import app.device.PluginUtils
import android.content.Context
import android.content.res.Configuration
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import io.flutter.embedding.android.BaseActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.HostPublisher
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PublishJob
import io.flutter.plugin.common.PublisherSlot
import java.net.URI
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference

class MainActivity : BaseActivity() {
    var running = false
    var pendingResult: MethodChannel.Result? = null
    @JvmField var resolving = false
    var multicastLock: WifiManager.MulticastLock? = null

    @JvmField var discoveryListener: NsdDiscoveryListener? = null
    var publisher: HostPublisher? = null
    @JvmField var orientationLocked = false

    @JvmField var lastRotation: Int? = null
    var fullscreen = false

    /**
     * The integer picks what each provider builds. Callers here cast provider 0 to NsdManager, 3
     * to Handler and 1 to RotationSettingObserver.
     */
    val lazyNsdManager = lazy(ServiceProvider(this, 0))
    val lazyPreferences = lazy(ServiceProvider(this, 2))
    val lazyHandler = lazy(ServiceProvider(this, 3))
    val lazySettingsObserver = lazy(ServiceProvider(this, 1))

    @JvmField val discoveredServices = LinkedHashMap<String, NsdServiceInfo>()
    @JvmField val hostsByName = LinkedHashMap<String, CameraRecord>()
    @JvmField val resolvedServices = LinkedHashMap<String, Any>()

    /**
     * These tasks are kept as fields so that removeCallbacks in resetState can cancel the same
     * instances that were posted.
     */
    val resetTimeout = OrientationResetTask(this, 1)
    val discoveryTimeout = OrientationResetTask(this, 0)

    fun mainHandler(): Handler = lazyHandler.value as Handler

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        PluginUtils.registerGeneratedPlugins(flutterEngine)
        // The index of each channel is its MethodCallHandler kind.
        listOf("app/fullscreen", "app/battery", "app/camera_wifi", "app/app_update", "app/camera_discovery")
            .forEachIndexed { kind, channel -> flutterEngine.setMethodCallHandler(channel, MethodCallHandler(this, kind)) }
        flutterEngine.setMethodCallHandler("app/share", PlatformChannelHandler(this))
        // The publisher is set only while the Dart side listens and is nulled on cancel, and
        // publishHosts reads it at send time.
        PublishJob(flutterEngine, "app/camera_hosts").setStreamHandler(object : PublishJob.StreamHandler {
            override fun onListen(arguments: Any?, events: HostPublisher) {
                publisher = events
            }

            override fun onCancel(arguments: Any?) {
                publisher = null
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only portrait changes trigger a refresh, and scheduleRotationRefresh itself does nothing
        // unless orientationLocked is set.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            scheduleRotationRefresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same observer instance is registered for both the auto-rotate and user-rotation
        // settings, so the single unregister in onDestroy removes both.
        for (setting in listOf(Settings.System.ACCELEROMETER_ROTATION, Settings.System.USER_ROTATION)) {
            val uri = Settings.System.getUriFor(setting)
            contentResolver.registerContentObserver(uri, false, lazySettingsObserver.value as RotationSettingObserver)
        }
    }

    override fun onDestroy() {
        orientationLocked = false
        contentResolver.unregisterContentObserver(lazySettingsObserver.value as RotationSettingObserver)
        // Any outstanding call is answered before the reset. deliverPendingResult resets too, but
        // only when a result is pending, so resetState still runs when none is.
        deliverPendingResult()
        resetState()
        publisher = null
        super.onDestroy()
    }

    fun scheduleRotationRefresh() {
        if (!orientationLocked) return
        // The task is posted to the decor view instead of being run directly, so it runs later on
        // the UI thread, after the current configuration change returns.
        window.decorView.post(OrientationResetTask(this, 2))
    }

    // Sends the current host details only while the publisher is still the active, open one.
    fun publishHosts() {
        if (running) {
            val current = publisher
            if (current != null) {
                val details = hostsByName.values.map { it.details }
                val slot: PublisherSlot = current.slot
                // A closed publisher, or one no longer held as the slot's active publisher, is
                // skipped, so a replaced stream never receives data.
                if (!current.closed.get() && (slot.activePublisher as AtomicReference<*>).get() === current) {
                    val job = slot.job as PublishJob
                    job.sender.send(job.name, job.encoder.encode(details))
                }
            }
        }
    }

    fun discoverPtp() {
        val listener = NsdDiscoveryListener(this)
        discoveryListener = listener
        try {
            (lazyNsdManager.value as NsdManager).discoverServices("_ptp._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            // Clearing the listener on failure keeps stopDiscovery from trying to stop a discovery
            // that never started.
            discoveryListener = null
        }
        // The 15 second timeout is scheduled whenever running is set, even if starting discovery
        // threw.
        if (running) {
            mainHandler().postDelayed(discoveryTimeout, 15000L)
        }
    }

    fun resolveNextService() {
        // Only one resolve runs at a time. Each entry is removed before resolving, so it is never
        // picked twice.
        if (resolving) return
        val entry = discoveredServices.entries.firstOrNull() ?: return
        val key = entry.key
        val info = entry.value
        discoveredServices.remove(key)
        resolving = true
        try {
            (lazyNsdManager.value as NsdManager).resolveService(
                info,
                NsdResolveListener(this@MainActivity, key, info)
            )
        } catch (e: Exception) {
            // A failed resolve call is posted as a completed resolve with a null result, so it
            // ends on the same path as a normal completion.
            mainHandler().post(ServiceResolvedTask(this@MainActivity, null, key, info))
        }


    }

    fun acquireMulticastLock() {
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("mobile-mdns").apply {
                // Without reference counting, the single release in resetState frees the lock no
                // matter how many times it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Throwable) {
            PluginUtils.createFailure(e)
        }
    }

    fun stopDiscovery() {
        val listener = discoveryListener
        // The listener is cleared before it is stopped, so a repeat call finds null and skips the
        // stop.
        discoveryListener = null
        if (listener != null) {
            try {
                (lazyNsdManager.value as NsdManager).stopServiceDiscovery(listener)
            } catch (e: Throwable) {
                PluginUtils.createFailure(e)
            }
        }
        discoveredServices.clear()
        resolvedServices.clear()
    }

    fun resetState() {
        running = false
        mainHandler().removeCallbacks(discoveryTimeout)
        mainHandler().removeCallbacks(resetTimeout)
        stopDiscovery()
        hostsByName.clear()
        try {
            multicastLock?.release()
        } catch (e: Throwable) {
            PluginUtils.createFailure(e)
        }
        multicastLock = null
    }

    fun buildHostsReport(): Map<String, Any?> {
        val details = hostsByName.values.map { it.details }
        val ips = details.mapTo(ArrayList()) { it["ip"] }
        return mapOf("hosts" to ips, "count" to details.size, "debug" to details)
    }

    fun deliverPendingResult() {
        val result = pendingResult ?: return
        // Clearing the field first means a result is answered only once.
        pendingResult = null
        // The report is built before resetState because resetState clears hostsByName.
        val report = buildHostsReport()
        resetState()
        result.success(report)

    }

    companion object {
        const val DEFAULT_FLAGS = 0

        /** Accepts only the https update manifest URL, without credentials, query or fragment. */
        @JvmStatic
        fun parseUpdateUri(raw: String): URI {
            // Each require throws IllegalArgumentException on a mismatch. A port of -1 means none
            // was written, so an explicit 443 passes while 8443 is rejected.
            val uri = URI(raw)
            require(uri.scheme == "https")
            require(!uri.host.isNullOrBlank())
            require(uri.userInfo == null)
            require(uri.port in listOf(-1, 443))
            require(uri.rawPath == "/android/update.json")
            require(uri.rawQuery == null)
            require(uri.rawFragment == null)
            return uri
        }
    }
}
