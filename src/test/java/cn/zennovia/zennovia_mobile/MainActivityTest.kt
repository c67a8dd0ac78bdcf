/*
 * Starts MainActivity under Robolectric and calls the app/app_update channel as the Dart side
 * would: installed must answer the package id and version, with versionCode as a Long, and an
 * unknown method must answer not implemented.
 */
package cn.zennovia.zennovia_mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity as the host does; the tests call its channels through the engine stand-in. */
internal fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedActivityAnswersOnItsChannels() {
        val engine = startApp().get().flutterEngine
        val installed = engine.invokeMethod("app/app_update", "installed", null)
        assertEquals(
            mapOf("applicationId" to "cn.zennovia.zennovia_mobile", "versionCode" to 1L, "versionName" to "1.0.0"),
            installed.value,
        )
        // A handler is registered for this channel, so this answer comes from that handler, not
        // from the engine's no-handler path.
        assertTrue(engine.invokeMethod("app/app_update", "unknown", null).notImplemented)
    }
}
