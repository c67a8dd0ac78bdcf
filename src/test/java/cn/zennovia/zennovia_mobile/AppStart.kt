/*
 * Starts the app with a battery level of 37 out of 50 already broadcast. It then prints the
 * answers of the battery and app update channels, so their replies can be read in the test output.
 */
package cn.zennovia.zennovia_mobile

import android.content.Intent
import android.os.BatteryManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app under Robolectric and, as the Dart side would, calls two channels: `mvn -B test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // The host's part: the device's battery state, as the sticky broadcast a phone always has.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50),
        )
        // The broadcast goes out before start, so the battery reply already has a state to read.
        val engine = startApp().get().flutterEngine
        println("app/battery phonePercent -> " + engine.invokeMethod("app/battery", "phonePercent", null))
        println("app/app_update installed -> " + engine.invokeMethod("app/app_update", "installed", null))
    }
}
