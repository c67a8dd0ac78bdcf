/*
 * Drives the camera discovery channel of a started app through a shadowed NsdManager. Each test
 * finds services, answers their resolves and advances the main looper clock. It then checks the
 * channel replies, the hosts stream, the multicast lock and the listeners left registered.
 */
package cn.zennovia.zennovia_mobile

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraDiscoveryTest {
    private val controller by lazy { startApp() }
    private val activity by lazy { controller.get() }
    private val engine by lazy { activity.flutterEngine }
    private val nsd by lazy { shadowOf(activity.getSystemService(NsdManager::class.java)) }

    private fun call(method: String, arguments: Any? = null) = engine.invokeMethod("app/camera_discovery", method, arguments)

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, so timeouts
     * fire without real waiting.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun discoveries() = nsd.getDiscoveryListeners("_ptp._tcp").orEmpty()

    /**
     * Hands the service to the one active discovery listener, failing if there is not exactly one,
     * then runs the work that listener posted.
     */
    private fun found(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_ptp._tcp" }
        .also { discoveries().single().onServiceFound(it); idle() }

    private fun resolvesPending(service: NsdServiceInfo) = nsd.getResolveListeners(service).orEmpty().size

    private fun resolve(service: NsdServiceInfo, host: String, port: Int = 15740, txt: Map<String, String?> = emptyMap()) {
        val resolved = NsdServiceInfo().apply {
            serviceName = service.serviceName
            this.host = InetAddress.getByName(host)
            this.port = port
            txt.forEach { (key, value) -> setAttribute(key, value) }
        }
        nsd.getResolveListeners(service)!!.last().onServiceResolved(resolved)
        idle()
    }

    /**
     * Each event on the hosts stream is a JSON array of objects, and only their addresses are
     * kept, in order.
     */
    private fun sentHosts() = engine.sent("app/camera_hosts").map { event ->
        (event as JSONArray).let { hosts -> List(hosts.length()) { hosts.getJSONObject(it).getString("ip") } }
    }

    @Test
    fun discoverAnswersResolvedHostsAfterTimeout() {
        val reply = call("discover", mapOf("timeoutMs" to 1000))
        // The multicast lock is held while discovery runs.
        assertTrue(activity.multicastLock!!.isHeld)
        val camA = found("cam-a")
        val camB = found("cam-b")
        // Resolves run one at a time, so cam-b waits until cam-a's resolve is answered.
        assertEquals(0, resolvesPending(camB))
        // A TXT attribute with no value is reported as an empty string in the debug entry.
        resolve(camA, "192.0.2.21", txt = mapOf("model" to "X1", "flag" to null))
        resolve(camB, "192.0.2.22", 15741)
        // The lock is kept now so the same object can be checked after the scan ends.
        val lock = activity.multicastLock!!
        assertFalse(reply.answered)

        // The reply is sent only at the 1000 ms timeout, with the addresses in resolve order.
        idle(1000)
        val report = reply.value as Map<*, *>
        assertEquals(listOf("192.0.2.21", "192.0.2.22"), report["hosts"])
        assertEquals(2, report["count"])
        assertEquals(
            mapOf("ip" to "192.0.2.21", "port" to 15740, "name" to "cam-a", "txt" to mapOf("model" to "X1", "flag" to "")),
            (report["debug"] as List<*>)[0],
        )
        // The scan cleans up after itself: discovery is stopped, resolved hosts are cleared and
        // the lock is released.
        assertTrue(discoveries().isEmpty())
        assertTrue(activity.hostsByName.isEmpty())
        assertFalse(lock.isHeld)
    }

    @Test
    fun discoverSkipsUnusableServices() {
        val first = call("discover")
        val failing = found("cam-fail")
        // Finding the same name again does not queue a second resolve.
        found("cam-fail")
        val ipv6 = found("cam-v6")
        val noPort = found("cam-noport")
        val good = found("cam-ok")
        assertEquals(1, resolvesPending(failing))
        nsd.getResolveListeners(failing)!!.single().onResolveFailed(failing, NsdManager.FAILURE_INTERNAL_ERROR)
        idle()
        // The IPv6-only, zero-port and failed services are dropped, leaving only the good host.
        resolve(ipv6, "2001:db8::1")
        resolve(noPort, "192.0.2.23", 0)
        resolve(good, "192.0.2.24")

        // A second discover answers the waiting one at once.
        val second = call("discover")
        assertEquals(listOf("192.0.2.24"), (first.value as Map<*, *>)["hosts"])
        // Without timeoutMs the wait is 4000 ms, so the second call is unanswered at 3999 ms and
        // answered with no hosts at 4000.
        idle(3999)
        assertFalse(second.answered)
        idle(1)
        assertEquals(0, (second.value as Map<*, *>)["count"])
    }

    @Test
    fun continuousScanStreamsHostChanges() {
        engine.listen("app/camera_hosts", null)
        call("startContinuousScan")
        val listener = discoveries().single()
        val camA = found("cam-a")
        resolve(camA, "192.0.2.21")
        val camB = found("cam-b")
        resolve(camB, "192.0.2.22")
        listener.onServiceLost(camB)
        idle()
        // The stream starts with an empty list, then sends the full current list after each
        // change, including a lost service.
        assertEquals(listOf(emptyList(), listOf("192.0.2.21"), listOf("192.0.2.21", "192.0.2.22"), listOf("192.0.2.21")), sentHosts())
        // During a continuous scan, discover answers at once with the current hosts.
        assertEquals(listOf("192.0.2.21"), (call("discover").value as Map<*, *>)["hosts"])

        // Discovery restarts every 15 s; an unchanged re-resolve sends nothing.
        idle(15000)
        assertNotSame(listener, discoveries().single())
        resolve(found("cam-a"), "192.0.2.21")
        assertEquals(4, sentHosts().size)

        // A record not seen for 45 s is dropped: cam-a, last seen at 15 s, goes at 60 s.
        idle(30000)
        assertEquals(4, sentHosts().size)
        idle(15000)
        assertEquals(emptyList<String>(), sentHosts().last())

        // Starting the scan again sends one more list.
        call("startContinuousScan")
        assertEquals(6, sentHosts().size)
        val lock = activity.multicastLock!!
        assertNull(call("stopContinuousScan").value)
        assertTrue(discoveries().isEmpty())
        assertFalse(lock.isHeld)

        // After the listener cancels, new hosts reach no one and nothing more is recorded.
        engine.cancel("app/camera_hosts", null)
        call("startContinuousScan")
        resolve(found("cam-c"), "192.0.2.25")
        assertEquals(6, sentHosts().size)
    }

    @Test
    fun destroyAnswersWaitingDiscover() {
        val reply = call("discover")
        // Destroying the activity answers the waiting discover with no hosts and stops discovery.
        controller.destroy()
        assertEquals(0, (reply.value as Map<*, *>)["count"])
        assertTrue(discoveries().isEmpty())
    }
}
