/*
 * Returns an object tied to the activity on each call, and kind chooses which: the NSD manager, a
 * rotation-setting observer on the main handler, the private "focal_updates" preferences, or a
 * main-looper Handler. Callers cast the Any result.
 */
package app.bridge

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Handler
import cn.zennovia.zennovia_mobile.MainActivity

class ServiceProvider(private val activity: MainActivity, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> activity.getSystemService(Context.NSD_SERVICE) as NsdManager
        1 -> RotationSettingObserver(activity, activity.mainHandler())
        2 -> activity.getSharedPreferences("focal_updates", Context.MODE_PRIVATE)
        else -> Handler(activity.mainLooper)
    }
}
