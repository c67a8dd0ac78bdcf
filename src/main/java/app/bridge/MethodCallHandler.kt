/*
 * Answers Flutter method-channel calls for several features in one class, and the constructor's
 * kind chooses the feature: 0 toggles fullscreen and manages the portrait lock around it, 1
 * reports battery percent, 2 reads the camera Wi-Fi address or opens Wi-Fi settings, 3 reports the
 * installed version and stores or opens update pages, and any other value drives host discovery.
 * Each branch reads and writes fields on the shared MainActivity, such as orientationLocked,
 * lastRotation, running and pendingResult, so the activity holds the state between calls. Unknown
 * method names get notImplemented.
 */
package app.bridge

import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.view.Surface
import app.device.PluginUtils
import cn.zennovia.zennovia_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URI

/**
 * kind is fixed for each instance, so one instance serves only one branch, and any value outside 0
 * to 3 selects discovery.
 */
class MethodCallHandler(private val activity: MainActivity, private val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
                when {
                    call.method == "setFullscreen" && call.arguments is Boolean -> {
                        val fullscreen = call.arguments as Boolean
                        // A repeated call with the current value changes nothing, so the rotation
                        // saved on the first switch is not taken again.
                        if (fullscreen != activity.fullscreen) {
                            activity.fullscreen = fullscreen
                            if (fullscreen) {
                                // A rotation saved earlier is kept while the lock is still set, so
                                // it is not overwritten here.
                                if (!activity.orientationLocked) {
                                    // lastRotation stays null unless auto-rotate is off and the
                                    // screen is in portrait. A missing setting reads as 1, meaning
                                    // on, so nothing is saved then. Example: with auto-rotate off,
                                    // portrait and ROTATION_0, lastRotation becomes 0, and leaving
                                    // fullscreen later requests user portrait.
                                    activity.lastRotation =
                                        activity.windowManager.defaultDisplay.rotation.takeIf {
                                            Settings.System.getInt(
                                                activity.contentResolver,
                                                Settings.System.ACCELEROMETER_ROTATION,
                                                1,
                                            ) == 0 &&
                                                activity.resources.configuration.orientation ==
                                                Configuration.ORIENTATION_PORTRAIT
                                        }
                                }
                                // The lock is dropped before landscape is forced, so leaving
                                // fullscreen recomputes it from lastRotation and the auto-rotate
                                // setting at that moment.
                                activity.orientationLocked = false
                                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                            } else {
                                // The lock comes back only if a rotation was saved and auto-rotate
                                // is still off. ROTATION_180 then asks for reverse portrait, any
                                // other saved rotation for user portrait, and with no lock the
                                // orientation is left unspecified.
                                activity.orientationLocked =
                                    activity.lastRotation != null && Settings.System.getInt(
                                        activity.contentResolver,
                                        Settings.System.ACCELEROMETER_ROTATION,
                                        1,
                                    ) == 0
                                activity.requestedOrientation = if (activity.orientationLocked) {
                                    if (activity.lastRotation == Surface.ROTATION_180) {
                                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                                    } else {
                                        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                                    }
                                } else {
                                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                }
                                activity.scheduleRotationRefresh()
                            }
                        }
                        // This replies whether or not the state changed. Any other method, or a
                        // non-Boolean argument, goes to result.notImplemented().
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

            1 -> {
                if (call.method != "phonePercent") {
                    result.notImplemented()
                } else {
                    // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast
                    // returns its last Intent without subscribing. A null Intent leaves level and
                    // scale at -1.
                    val batteryStatus = activity.registerReceiver(
                        null,
                        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    )
                    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                    // The percent is rounded half up by adding scale / 2 before integer division:
                    // level 37 and scale 50 give (3700 + 25) / 50 = 74, and level 2 and scale 3
                    // give 201 / 3 = 67. A missing, zero or out-of-range reading answers null
                    // instead.
                    result.success(
                        if (scale > 0 && level >= 0 && level <= scale) {
                            ((level * 100) + scale / 2) / scale
                        } else {
                            null
                        },
                    )
                }
            }

            2 -> {
                // Any exception here becomes a CAMERA_WIFI error, including a ClassCastException
                // from a host argument that is not a String. The error message is the exception's
                // message or a fixed fallback text.
                try {
                    when (call.method) {
                        "hotspot" -> result.success(
                            PluginUtils.getCameraWifiAddress(
                                activity,
                                call.argument("host") as String?,
                            ),
                        )

                        "settings" -> {
                            // The reply is sent as soon as the settings screen is launched, not
                            // when the user returns.
                            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                            result.success(null)
                        }

                        else -> result.notImplemented()
                    }
                } catch (exception: Exception) {
                    result.error(
                        "CAMERA_WIFI",
                        exception.message ?: "无法读取当前 Wi-Fi，请检查系统设置。",
                        null,
                    )
                }
            }

            // Every failure in this branch is reported as the same APP_UPDATE error without the
            // exception's message. That includes a failed require check, a missing argument and a
            // failed package lookup.
            3 -> try {
                when (call.method) {
                    "installed" -> {
                        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        // longVersionCode exists from API 28. Older releases only have the int
                        // versionCode, which is widened to Long so the map value keeps one type.
                        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            packageInfo.longVersionCode
                        } else {
                            packageInfo.versionCode.toLong()
                        }
                        result.success(
                            mapOf(
                                "applicationId" to activity.packageName,
                                "versionCode" to code,
                                "versionName" to packageInfo.versionName,
                            ),
                        )
                    }

                    "lastManifest" -> result.success(
                        (activity.lazyPreferences.value as SharedPreferences).getString(
                            "manifest",
                            null,
                        ),
                    )

                    "rememberManifest" -> {
                        // The argument must be a String that parseUpdateUri accepts, and its ASCII
                        // form is what lastManifest later returns. apply writes asynchronously, so
                        // success is sent before the write reaches disk.
                        val uri = MainActivity.parseUpdateUri(call.arguments as String)
                        (activity.lazyPreferences.value as SharedPreferences).edit()
                            .putString("manifest", uri.toASCIIString())
                            .apply()
                        result.success(null)
                    }

                    "openPage" -> {
                        // Both manifest and page are required, and a missing one throws and ends
                        // as the APP_UPDATE error.
                        val source = call.argument("manifest") as String?
                            ?: throw IllegalArgumentException("Required value was null.")
                        val update = parseUpdate(source)
                        val requested = URI(call.argument("page") as String? ?: throw IllegalArgumentException("Required value was null."))
                        // Only plain https pages under /android/ on the manifest's host may be opened
                        require(
                            requested.scheme == "https" &&
                                requested.host == update.host &&
                                requested.port.let { port -> port == -1 || port == 443 } &&
                                requested.userInfo == null &&
                                requested.rawFragment == null &&
                                requested.rawPath.startsWith("/android/") &&
                                requested.normalize() == requested &&
                                requested.path
                                    .split('/')
                                    .all { segment ->
                                        segment != ".." &&
                                            segment.indexOf('\\') < 0
                                    } &&
                                requested.rawPath.indexOf("%2f", ignoreCase = true) < 0,
                        )
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(requested.toASCIIString()),
                            ).addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            } catch (exception: Exception) {
                result.error("APP_UPDATE", "无法读取应用版本或打开官网下载页", null)
            }

            else -> when (call.method) {
                "discover" -> {
                    // While a continuous scan runs, the current report is returned at once and no
                    // timeout is posted.
                    if (activity.running) {
                        result.success(activity.buildHostsReport())
                    } else {
                        // pendingResult is overwritten next, so a result still waiting from an
                        // earlier discover is handed to deliverPendingResult first.
                        activity.deliverPendingResult()
                        activity.pendingResult = result
                        activity.acquireMulticastLock()
                        activity.discoverPtp()
                        // resetTimeout runs on the main handler after timeoutMs, which defaults to
                        // 4000. The reply for this call is kept in pendingResult rather than sent
                        // here.
                        activity.mainHandler().postDelayed(
                            activity.resetTimeout,
                            ((call.argument("timeoutMs") as Int?) ?: 4_000).toLong(),
                        )
                    }
                }
                "startContinuousScan" -> {
                    // Calling this again while a scan runs only republishes hosts and does not
                    // restart discovery or acquire the multicast lock again.
                    if (!activity.running) {
                        activity.deliverPendingResult()
                        activity.running = true
                        activity.acquireMulticastLock()
                        activity.discoverPtp()
                    }
                    activity.publishHosts()
                    result.success(null)
                }
                "stopContinuousScan" -> {
                    // Stopping when no scan runs does nothing, yet the call still answers success.
                    if (activity.running) activity.resetState()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Forwards to MainActivity.parseUpdateUri, and openPage requires the page's host to equal the
     * host of this result.
     */
    private fun parseUpdate(source: String): URI = MainActivity.parseUpdateUri(source)
}
