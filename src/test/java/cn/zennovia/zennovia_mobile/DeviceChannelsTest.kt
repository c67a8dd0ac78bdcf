/*
 * Calls the fullscreen, battery, camera Wi-Fi and app update channels of a started app the way the
 * Dart side would. Replies are checked against the activity's fields, system settings, shadowed
 * connectivity and the activities it starts. The main looper is idled wherever a reply or an
 * observer runs later.
 */
package cn.zennovia.zennovia_mobile

import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.Surface
import java.net.Inet4Address
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest {
    private val controller by lazy { startApp() }
    private val activity by lazy { controller.get() }

    private fun call(channel: String, method: String, arguments: Any? = null) =
        activity.flutterEngine.invokeMethod(channel, method, arguments)

    /**
     * Writes an integer system setting, such as auto-rotate or user rotation, through the
     * activity's resolver.
     */
    private fun setting(name: String, value: Int) = Settings.System.putInt(activity.contentResolver, name, value)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun fullscreenLocksOrientationUntilAutoRotateIsOn() {
        // With auto-rotate off, entering fullscreen answers null, requests orientation 11 and
        // saves the current rotation, 0.
        setting(Settings.System.ACCELEROMETER_ROTATION, 0)
        val reply = call("app/fullscreen", "setFullscreen", true)
        assertTrue(reply.answered)
        assertNull(reply.value)
        assertEquals(11, activity.requestedOrientation)
        assertEquals(Surface.ROTATION_0, activity.lastRotation)

        // Leaving fullscreen switches to orientation 12 only after the looper runs, and it marks
        // the orientation locked.
        call("app/fullscreen", "setFullscreen", false)
        idle()
        assertEquals(12, activity.requestedOrientation)
        assertTrue(activity.orientationLocked)

        // Changing the setting alone is not enough: the observer runs only once the change is
        // notified and the looper idles. Then the lock, the saved rotation and the requested
        // orientation are all cleared.
        setting(Settings.System.ACCELEROMETER_ROTATION, 1)
        activity.contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null)
        idle()
        assertEquals(-1, activity.requestedOrientation)
        assertNull(activity.lastRotation)
        assertFalse(activity.orientationLocked)
    }

    @Test
    fun fullscreenBranches() {
        // Upside-down portrait locks to reverse portrait.
        setting(Settings.System.ACCELEROMETER_ROTATION, 0)
        // The display reports rotation 180, and that is the value saved on entering fullscreen.
        shadowOf(activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_180)
        call("app/fullscreen", "setFullscreen", true)
        call("app/fullscreen", "setFullscreen", false)
        idle()
        assertEquals(9, activity.requestedOrientation)

        // Repeating the current value changes nothing; a portrait configuration change with the user
        // rotation back at the saved one releases the lock.
        assertTrue(call("app/fullscreen", "setFullscreen", false).answered)
        assertEquals(9, activity.requestedOrientation)
        setting(Settings.System.USER_ROTATION, Surface.ROTATION_180)
        // The configuration change goes through the controller, so the activity receives it as a
        // real one.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_PORTRAIT
        })
        idle()
        assertEquals(-1, activity.requestedOrientation)

        // With auto-rotate on nothing is saved, so leaving fullscreen unlocks.
        setting(Settings.System.ACCELEROMETER_ROTATION, 1)
        call("app/fullscreen", "setFullscreen", true)
        assertNull(activity.lastRotation)
        call("app/fullscreen", "setFullscreen", false)
        assertEquals(-1, activity.requestedOrientation)

        // A non-boolean argument is answered as not implemented rather than as an error.
        assertTrue(call("app/fullscreen", "setFullscreen", "yes").notImplemented)
    }

    @Test
    fun batteryPercentFromStickyBroadcast() {
        // No battery broadcast has been sent yet, so the percentage is null.
        assertNull(call("app/battery", "phonePercent").value)
        // The percentage is level times 100 over scale: 37 of 50 gives 74 and 50 of 50 gives 100,
        // while 51 exceeds the scale and gives null.
        for ((level, expected) in listOf(37 to 74, 50 to 100, 51 to null)) {
            // Each sticky broadcast replaces the last one, so every call reads the newest.
            activity.sendStickyBroadcast(
                Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level)
                    .putExtra(BatteryManager.EXTRA_SCALE, 50),
            )
            val reply = call("app/battery", "phonePercent")
            assertTrue(reply.answered)
            assertEquals(expected, reply.value)
        }
    }

    private val connectivity by lazy { shadowOf(activity.getSystemService(ConnectivityManager::class.java)) }

    private fun ip(text: String) = InetAddress.getByName(text) as Inet4Address

    /** Adds a Wi-Fi network on which the phone has 192.0.2.10/24, with a default route through 192.0.2.254. */
    private fun addWifi(netId: Int, dhcpServer: String?) = ShadowNetwork.newInstance(netId).also { network ->
        connectivity.addNetwork(network, null)
        connectivity.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            },
        )
        connectivity.setLinkProperties(
            network,
            LinkProperties().apply {
                addLinkAddress(LinkAddress(ip("192.0.2.10"), 24))
                // The subnet route has no gateway; the default route's gateway is what the hotspot
                // call falls back to when no DHCP server is set.
                addRoute(RouteInfo(IpPrefix("192.0.2.0/24"), null as InetAddress?))
                addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), ip("192.0.2.254")))
                dhcpServer?.let { setDhcpServerAddress(ip(it)) }
            },
        )
    }

    @Test
    fun hotspotFindsCameraAddress() {
        // Clearing all networks first leaves the one added here as the only network.
        connectivity.clearAllNetworks()
        val network = addWifi(101, "192.0.2.1")
        // The DHCP server's address is taken as the camera host and is reported with the network's
        // handle.
        assertEquals(
            mapOf("host" to "192.0.2.1", "network" to network.networkHandle),
            call("app/camera_wifi", "hotspot").value,
        )
    }

    @Test
    fun hotspotFallbacksAndErrors() {
        connectivity.clearAllNetworks()
        val wifiError = { host: String? -> call("app/camera_wifi", "hotspot", mapOf("host" to host)).let { it.errorCode + " " + it.errorMessage } }
        // With no Wi-Fi network at all, the call fails with the CAMERA_WIFI code.
        assertEquals("CAMERA_WIFI 请先在手机 Wi-Fi 设置中加入机身显示的热点，再连接。", wifiError(null))

        addWifi(101, null)
        // With no DHCP server, the default gateway is used; an explicit host inside the subnet is
        // accepted as given.
        assertEquals("192.0.2.254", (call("app/camera_wifi", "hotspot").value as Map<*, *>)["host"])
        assertEquals("192.0.2.20", (call("app/camera_wifi", "hotspot", mapOf("host" to "192.0.2.20")).value as Map<*, *>)["host"])
        // A host outside the /24 subnet, the phone's own address and a three-part address are all
        // rejected.
        assertEquals("CAMERA_WIFI 相机 IP 不在当前 Wi-Fi 网段，请核对机身地址。", wifiError("198.51.100.7"))
        assertEquals("CAMERA_WIFI 相机 IP 不在当前 Wi-Fi 网段，请核对机身地址。", wifiError("192.0.2.10"))
        assertEquals("CAMERA_WIFI 请输入相机的 IPv4 地址。", wifiError("192.0.2"))

        addWifi(102, "192.0.2.1")
        // A second Wi-Fi network makes the choice ambiguous, so the call fails even though a DHCP
        // server is set.
        assertEquals("CAMERA_WIFI 检测到多个 Wi-Fi 网络，请在系统设置中只保留相机热点连接。", wifiError(null))
    }

    @Test
    fun wifiSettingsOpens() {
        // Opening Wi-Fi settings starts that system screen and answers null.
        val reply = call("app/camera_wifi", "settings")
        assertTrue(reply.answered)
        assertNull(reply.value)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    private val manifest = "https://updates.example.com/android/update.json"

    @Test
    fun updateManifestIsRememberedAndPageOpened() {
        // The remembered manifest address is what lastManifest returns.
        assertNull(call("app/app_update", "rememberManifest", manifest).value)
        assertEquals(manifest, call("app/app_update", "lastManifest").value)

        val page = "https://updates.example.com/android/app-release.apk"
        // Opening a page under the manifest's directory starts a browsable view intent for exactly
        // that address.
        assertTrue(call("app/app_update", "openPage", mapOf("manifest" to manifest, "page" to page)).answered)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(page, intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun updateAddressesAreChecked() {
        call("app/app_update", "rememberManifest", manifest)
        // Plain HTTP, a query, user info, an explicit port and another directory are each rejected
        // with APP_UPDATE.
        for (bad in listOf(
            "http://updates.example.com/android/update.json",
            "$manifest?v=2",
            "https://user@updates.example.com/android/update.json",
            "https://updates.example.com:8443/android/update.json",
            "https://updates.example.com/other/update.json",
        )) {
            assertEquals("APP_UPDATE", call("app/app_update", "rememberManifest", bad).errorCode)
        }
        // Rejected addresses leave the remembered manifest unchanged.
        assertEquals(manifest, call("app/app_update", "lastManifest").value)

        // Pages on another host, with dot segments, with an encoded slash, with a fragment, or
        // outside the manifest's directory are all refused.
        for (page in listOf(
            "https://other.example.com/android/app-release.apk",
            "https://updates.example.com/android/../app-release.apk",
            "https://updates.example.com/android/a%2Fb.apk",
            "https://updates.example.com/android/app-release.apk#top",
            "https://updates.example.com/app-release.apk",
        )) {
            assertEquals("APP_UPDATE", call("app/app_update", "openPage", mapOf("manifest" to manifest, "page" to page)).errorCode)
        }
        // None of the refused calls started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
