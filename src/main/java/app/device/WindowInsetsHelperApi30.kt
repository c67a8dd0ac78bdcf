package app.device

import android.app.Activity
import android.view.WindowInsets
import android.view.WindowManager

/** Window metrics calls that exist from API 30; callers check the SDK version first. */
object WindowInsetsHelperApi30 {
    /** The insets of the activity's current window. */
    fun currentWindowInsets(activity: Activity): WindowInsets =
        activity.getSystemService(WindowManager::class.java).currentWindowMetrics.windowInsets
}
