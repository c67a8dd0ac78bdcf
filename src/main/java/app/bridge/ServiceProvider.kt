package app.bridge

import android.content.Context
import android.net.nsd.NsdManager
import android.os.Handler
import cn.zennovia.zennovia_mobile.MainActivity
import f0.a_2

class ServiceProvider(private val activity: MainActivity, private val kind: Int) : a_2 {
    /**
     * Kinds 0, 1 and 2 each build one service; any other kind gets a main-looper Handler.
     */
    override fun a(): Any = when (kind) {
        0 -> activity.getSystemService(Context.NSD_SERVICE) as NsdManager
        1 -> ContinuousScanner(activity, activity.handler)
        2 -> activity.getSharedPreferences("focal_updates", Context.MODE_PRIVATE)
        else -> Handler(activity.mainLooper)
    }
}
