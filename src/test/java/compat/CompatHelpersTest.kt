/*
 * Calls each ViewCompatHelper and PlatformHelper wrapper on objects from a started activity and
 * reads back the platform state it set, so a wrapper that stops reaching its API fails here.
 * Several of these APIs exist only from API 33, so Robolectric must run at that level or above.
 */
package compat

import android.graphics.ImageFormat
import android.graphics.Insets
import android.hardware.HardwareBuffer
import android.os.Looper
import android.view.SurfaceControl
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.window.OnBackInvokedCallback
import android.window.WindowOnBackInvokedDispatcher
import app.bridge.PlatformHelper
import cn.zennovia.zennovia_mobile.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompatHelpersTest {
    private val activity by lazy { startApp().get() }

    @Test
    fun viewCompatHelperWrappers() {
        val controller = activity.window.insetsController!!
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        ViewCompatHelper.setSystemBarsLightAppearance(controller)
        // Masking with the light-status-bars bit ignores any other appearance bits the window
        // already has.
        assertEquals(light, controller.systemBarsAppearance and light)
        ViewCompatHelper.clearSystemBarsLightAppearance(controller)
        assertEquals(0, controller.systemBarsAppearance and light)

        val builder = WindowInsets.Builder()
        // Insets.of takes left, top, right and bottom, so this is a 24-pixel top inset.
        ViewCompatHelper.setInsets(builder, WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
        assertEquals(Insets.of(0, 24, 0, 0), builder.build().getInsets(WindowInsets.Type.statusBars()))
        ViewCompatHelper.clearWindowInsetsAnimationCallback(View(activity))

        // A plain list is one column, so 5 gives 5 rows by 1 column and is not hierarchical, while
        // the grid form gives one row of 4 columns. Item 2 sits at row 2, column 0, and grid item
        // 3 at row 0, column 3.
        ViewCompatHelper.createCollectionInfo(5).run { assertEquals(listOf(5, 1, false), listOf(rowCount, columnCount, isHierarchical)) }
        ViewCompatHelper.createGridCollectionInfo(4).run { assertEquals(listOf(1, 4), listOf(rowCount, columnCount)) }
        ViewCompatHelper.createCollectionItemInfo(2, true).run { assertEquals(listOf(2, 0, true), listOf(rowIndex, columnIndex, isHeading)) }
        ViewCompatHelper.createGridCollectionItemInfo(3, false).run { assertEquals(listOf(0, 3, false), listOf(rowIndex, columnIndex, isHeading)) }
    }

    @Test
    fun platformHelperWrappers() {
        assertEquals(0L, PlatformHelper.createResolveInfoFlags().value)
        val builder = PlatformHelper.createImageReaderBuilder(5, 1)
        PlatformHelper.configureMaxImages(builder)
        PlatformHelper.configureImageFormat(builder)
        PlatformHelper.configureUsage(builder)
        builder.build().run {
            // Width 5 and height 1 come from the builder call, while maxImages 7 and the PRIVATE
            // format must come from the configure calls.
            assertEquals(listOf(5, 1, 7, ImageFormat.PRIVATE), listOf(width, height, maxImages, imageFormat))
            assertEquals(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE, usage)
        }

        val view = View(activity)
        PlatformHelper.disableAutoHandwriting(view)
        assertFalse(view.isAutoHandwritingEnabled)

        val callback = OnBackInvokedCallback {}
        // Registration counts only for an app that opts in to back callbacks, as with the manifest flag.
        activity.applicationInfo.setEnableOnBackInvokedCallback(true)
        val dispatcher = WindowOnBackInvokedDispatcher(activity, Looper.getMainLooper())
        PlatformHelper.registerBackCallback(dispatcher, callback)
        assertSame(callback, dispatcher.topCallback)

        val surface = SurfaceControl.Builder().setHidden(true)
        PlatformHelper.setSurfaceHidden(surface)
        // Builder has no getter for its flags, so the private mFlags is read by reflection.
        // setHidden(true) set a bit there that the call must clear.
        val flags = SurfaceControl.Builder::class.java.getDeclaredField("mFlags").apply { isAccessible = true }
        assertEquals(0, flags.getInt(surface))
        PlatformHelper.doNothing()
    }
}
