/*
 * Calls the app/share channel through the engine's invokeMethod and checks the chooser intent the
 * activity starts. It also checks the error codes for changed, unreadable and unresolvable shares.
 * The last test checks that replies passed through nested PlatformChannelHandlers reach the
 * key-event responder as handled flags.
 */
package cn.zennovia.zennovia_mobile

import android.content.Intent
import android.net.Uri
import app.bridge.PlatformChannelHandler
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ShareAndKeyEventTest {
    private val activity by lazy { startApp().get() }

    private fun share(path: String, bytes: Int? = null) =
        activity.flutterEngine.invokeMethod("app/share", "shareFile", mapOf("path" to path, "bytes" to bytes))

    /**
     * Five bytes match a bytes argument of 5, and the space in the name must come out as %20 in
     * the URI.
     */
    private val photo by lazy { File(activity.filesDir, "photos/shot 1.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5)) } }

    @Test
    fun sharesSavedPhotoThroughChooser() {
        assertEquals(true, share(photo.path, 5).value)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // filesDir maps to the root name files, and the authority is the package name plus
        // .savedphotos.
        val uri = Uri.parse("content://cn.zennovia.zennovia_mobile.savedphotos/files/photos/shot%201.jpg")
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("application/octet-stream", send.type)
    }

    @Test
    fun shareBranches() {
        assertEquals(true, share(photo.path).value)
        // Six bytes against the five-byte file gives changed. With no bytes argument, as in the
        // line above, the share went ahead.
        assertEquals("changed", share(photo.path, 6).errorCode)
        for (path in listOf("", "photos/shot 1.jpg", File(activity.filesDir, "missing.jpg").path, activity.filesDir.path)) {
            assertEquals("unreadable", share(path).errorCode)
        }
        val outside = File(activity.dataDir, "outside.jpg").apply { writeBytes(ByteArray(5)) }
        // dataDir lies outside the files and cache roots, and such a file must answer false, not
        // an error.
        assertEquals(false, share(outside.path, 5).value)

        // Robolectric now throws ActivityNotFoundException for an intent that no activity
        // resolves, so no chooser can start.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("no_chooser", share(photo.path, 5).errorCode)
        assertTrue(activity.flutterEngine.invokeMethod("app/share", "open", null).notImplemented)
    }

    @Test
    fun keyEventReplyTellsResponder() {
        val told = mutableListOf<Boolean>()
        val handler = PlatformChannelHandler(PlatformChannelHandler(KeyEventChannel.EventResponseHandler { told += it }))
        handler.reply(JSONObject("{\"handled\":true}"))
        handler.reply(JSONObject("{\"handled\":false}"))
        handler.reply(null)
        handler.reply(JSONObject("{}"))
        // A null reply and an object without handled both reach the responder as false.
        assertEquals(listOf(true, false, false, false), told)
        assertEquals(1, ShadowLog.getLogsForTag("KeyEventChannel").size)
    }
}
