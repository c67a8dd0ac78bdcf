package cn.zennovia.zennovia_mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedActivityAnswersOnItsChannels() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        val installed = engine.invokeMethod("app/app_update", "installed", null)
        assertEquals(
            mapOf("applicationId" to "cn.zennovia.zennovia_mobile", "versionCode" to 1L, "versionName" to "1.0.0"),
            installed.value,
        )
        assertTrue(engine.invokeMethod("app/app_update", "unknown", null).notImplemented)
    }
}
