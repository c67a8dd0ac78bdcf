/*
 * Exercises the PluginUtils helpers under Robolectric against a started activity, one area per
 * test. Inputs are built directly. Results are checked by value, by identity where a helper must
 * return its argument, and through shadows and the log tags the helpers write to.
 */
package app.device

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Bundle
import app.bridge.CameraRecord
import app.context.CombinedContext
import app.device.PluginUtils.Companion.throwIfFailed
import cn.zennovia.zennovia_mobile.startApp
import dispatch.DispatchingContinuation
import continuations.BaseContinuation
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.loader.ManifestKey
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import media.ImageMetadata
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PluginUtilsTest {
    /**
     * Started on first use; JUnit makes a new test object per method, so each test gets its own
     * activity.
     */
    private val activity by lazy { startApp().get() }

    @Test
    fun findActivityUnwrapsContexts() {
        // Nested wrappers are peeled until the activity is reached; the application context holds
        // none, so it gives null.
        assertSame(activity, PluginUtils.findActivity(ContextWrapper(ContextWrapper(activity))))
        assertNull(PluginUtils.findActivity(activity.applicationContext))
    }

    @Test
    fun setFullscreenSetsDecorFitsSystemWindows() {
        // The flag goes through unchanged as the window's decor-fits value.
        PluginUtils.setFullscreen(activity.window, false)
        assertFalse(activity.window.decorFitsSystemWindows())
        PluginUtils.setFullscreen(activity.window, true)
        assertTrue(activity.window.decorFitsSystemWindows())
    }

    @Test
    fun smallHelpers() {
        // A longer prefix, a mismatched byte or a null prefix all give false.
        assertTrue(PluginUtils.startsWith(byteArrayOf(1, 2, 3), byteArrayOf(1, 2)))
        assertFalse(PluginUtils.startsWith(byteArrayOf(1, 2, 3), byteArrayOf(2)))
        assertFalse(PluginUtils.startsWith(byteArrayOf(1), byteArrayOf(1, 2)))
        assertFalse(PluginUtils.startsWith(byteArrayOf(1), null))
        // A 128-character string comes back 127 long; a short string keeps its content.
        assertEquals(127, PluginUtils.truncateString("x".repeat(128)).length)
        assertEquals("tag", PluginUtils.truncateString("tag"))
        // An IntArray is widened, a LongArray comes back as the same object, and anything else
        // gives null.
        assertArrayEquals(longArrayOf(1, 2), PluginUtils.toLongArray(intArrayOf(1, 2)))
        val longs = longArrayOf(3)
        assertSame(longs, PluginUtils.toLongArray(longs))
        assertNull(PluginUtils.toLongArray("3"))
        assertEquals(listOf("one"), PluginUtils.singletonList("one"))
    }

    @Test
    fun readsFlutterMetadata() {
        // A fresh Bundle becomes the package's metadata, so later puts change what the helper
        // reads.
        val appInfo = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!
        val metaData = Bundle().also { appInfo.metaData = it }
        // An absent key reads as false; after that the check follows the stored boolean both ways.
        assertFalse(PluginUtils.isContentSizingEnabled(activity))
        metaData.putBoolean("io.flutter.embedding.android.EnableContentSizing", true)
        assertTrue(PluginUtils.isContentSizingEnabled(activity))
        metaData.putBoolean("io.flutter.embedding.android.EnableContentSizing", false)
        assertFalse(PluginUtils.isContentSizingEnabled(activity))

        // With only legacy keys set, both values come from them; the library directory comes from
        // the application info.
        metaData.putString(ManifestKey.PRIMARY_VALUE_LEGACY.key, "primary-legacy")
        metaData.putString(ManifestKey.SECONDARY_VALUE_LEGACY.key, "secondary-legacy")
        PluginUtils.readFlutterMetadata(activity).run {
            assertEquals("primary-legacy", primaryValue)
            assertEquals("secondary-legacy", secondaryValue)
            assertEquals(appInfo.nativeLibraryDir, nativeLibraryDir)
        }
        // Current keys win over the legacy ones stored beside them.
        metaData.putString(ManifestKey.PRIMARY_VALUE.key, "primary")
        metaData.putString(ManifestKey.SECONDARY_VALUE.key, "secondary")
        PluginUtils.readFlutterMetadata(activity).run {
            assertEquals("primary", primaryValue)
            assertEquals("secondary", secondaryValue)
        }
    }

    @Test
    fun reportsScreenMetricsAndRegistersPlugins() {
        val engine = FlutterEngine()
        // A non-activity context leaves the engine's update count at zero. From the activity, the
        // sizes come from the maximum window bounds and the density comes from the display
        // metrics.
        PluginUtils.updateScreenMetrics(activity.applicationContext, engine)
        assertEquals(0, engine.flutterJNI.updates)
        PluginUtils.updateScreenMetrics(activity, engine)
        val bounds = activity.windowManager.maximumWindowMetrics.bounds
        assertEquals(bounds.width().toFloat(), engine.flutterJNI.width)
        assertEquals(bounds.height().toFloat(), engine.flutterJNI.height)
        assertEquals(activity.resources.displayMetrics.density, engine.flutterJNI.density)

        // Nothing logged under this tag means registration reported no problem.
        PluginUtils.registerGeneratedPlugins(engine)
        assertTrue(ShadowLog.getLogsForTag("GeneratedPluginsRegister").isEmpty())
    }

    @Test
    fun appliesExifOrientation() {
        val source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        // Normal, rotate-90 and the out-of-range value 99 all return the very same 2 by 1 bitmap,
        // and exactly one of the three calls writes a log line.
        for (orientation in listOf(ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90, 99)) {
            assertSame(source, PluginUtils.applyExifOrientation(source, orientation))
        }
        assertEquals(1, ShadowLog.getLogsForTag("ImageUtils").size)
        // A null bitmap gives null.
        assertNull(PluginUtils.applyExifOrientation(null, ExifInterface.ORIENTATION_NORMAL))

        // Native graphics has no Linux Arm library here, and legacy graphics draws no pixels through a
        // matrix, so the flip is read from the matrix the bitmap was made with: left and right swap.
        val flipped = PluginUtils.applyExifOrientation(source, ExifInterface.ORIENTATION_FLIP_HORIZONTAL)!!
        assertSame(source, shadowOf(flipped).createdFromBitmap)
        // The corners (0,0) and (2,1) map to (2,0) and (0,1): x is mirrored across the width of 2
        // and y is unchanged.
        val corners = floatArrayOf(0f, 0f, 2f, 1f).also { shadowOf(flipped).createdFromMatrix.mapPoints(it) }
        assertArrayEquals(floatArrayOf(2f, 0f, 0f, 1f), corners, 0f)
        // Once the new bitmap exists, the source is recycled.
        assertTrue(source.isRecycled)
    }

    private fun extractor(path: String, rotation: Any): MediaExtractor {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, "image/vnd.android.heic")
            // An Int is stored as an integer; anything else is stored as a string, which then
            // fails when read back as an integer.
            if (rotation is Int) setInteger(MediaFormat.KEY_ROTATION, rotation) else setString(MediaFormat.KEY_ROTATION, "$rotation")
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(1))
        return MediaExtractor().apply { setDataSource(path) }
    }

    @Test
    fun readsImageRotation() {
        val data = ImageMetadata(4000, 3000)
        // A rotation of 90 swaps the sizes, so a 4000 by 3000 decoded image becomes 3000 wide and
        // 4000 high.
        PluginUtils.readImageRotation(data, extractor("/photos/a.heic", 90))
        assertEquals(listOf(3000, 4000, 90), listOf(data.width, data.height, data.rotationDegrees))

        // A track format that throws leaves the metadata as it was.
        val other = ImageMetadata(4000, 3000)
        PluginUtils.readImageRotation(other, extractor("/photos/b.heic", "ninety"))
        assertEquals(listOf(4000, 3000, 0), listOf(other.width, other.height, other.rotationDegrees))
        assertEquals(1, ShadowLog.getLogsForTag("MediaMetadataReader").size)
    }

    @Test
    fun failuresAndReflection() {
        val error = IllegalStateException("failed")
        // A failure rethrows its own exception instance; plain values and null pass without
        // throwing.
        assertSame(error, assertThrows(IllegalStateException::class.java) { PluginUtils.createFailure(error).throwIfFailed() })
        "value".throwIfFailed()
        null.throwIfFailed()

        // The block's result is returned, and class or method lookup errors become false.
        assertTrue(PluginUtils.validateReflection("check") { true })
        assertFalse(PluginUtils.validateReflection("check") { false })
        assertFalse(PluginUtils.validateReflection("check") { throw ClassNotFoundException() })
        assertFalse(PluginUtils.validateReflection("check") { throw NoSuchMethodException() })
        // The false result logs the bare name, each caught error logs the name with a prefix, and
        // success logs nothing.
        assertEquals(
            listOf("check", "ClassNotFound: check", "NoSuchMethod: check"),
            ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg },
        )
        // Other exceptions escape, even when the name is null.
        assertThrows(IllegalStateException::class.java) { PluginUtils.validateReflection(null) { throw error } }

        // An unchecked target is rethrown as it is, and a checked one is wrapped as the cause of a
        // RuntimeException. Any other reflective error is only logged, once, under Trace.
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            PluginUtils.handleReflectionException("m", InvocationTargetException(error))
        })
        val checked = IOException("io")
        assertSame(checked, assertThrows(RuntimeException::class.java) {
            PluginUtils.handleReflectionException("m", InvocationTargetException(checked))
        }.cause)
        PluginUtils.handleReflectionException("m", NoSuchMethodException())
        assertEquals(1, ShadowLog.getLogsForTag("Trace").size)

        val trim = String::class.java.getMethod("trim")
        // The method's return type is compared with the Java class behind the Kotlin class, so
        // trim matches String only.
        assertTrue(PluginUtils.doesReturn(trim, String::class as ClassBasedDeclarationContainer))
        assertFalse(PluginUtils.doesReturn(trim, Int::class as ClassBasedDeclarationContainer))
        // Primitive Int maps to the boxed Integer, while String is unchanged.
        assertEquals(Integer::class.java, PluginUtils.javaObjectType(Int::class))
        assertEquals(String::class.java, PluginUtils.javaObjectType(String::class))
    }

    @Test
    fun wrapsValuesForJson() {
        // Values convert recursively: the map becomes an object, the list and the IntArray become
        // arrays, and null becomes JSON null.
        val wrapped = PluginUtils.wrap(mapOf("list" to listOf(1, "two"), "array" to intArrayOf(3), "none" to null))
        assertEquals("""{"list":[1,"two"],"array":[3],"none":null}""", wrapped.toString())
        assertSame(JSONObject.NULL, PluginUtils.wrap(null))
        assertEquals(true, PluginUtils.wrap(true))
        assertEquals("text", PluginUtils.wrap("text"))
        val id = UUID(1, 2)
        assertEquals(id.toString(), PluginUtils.wrap(id))
        // A Pair, or a map with non-string keys, cannot be wrapped and gives null.
        assertNull(PluginUtils.wrap(Pair(1, 2)))
        assertNull(PluginUtils.wrap(mapOf(1 to "one")))
    }

    @Test
    fun addsSuppressedButNeverItself() {
        val primary = Exception("primary")
        val other = Exception("other")
        PluginUtils.addSuppressedCompat(primary, other)
        // Throwable.addSuppressed throws when given the throwable itself, so the helper skips that
        // case and nothing is added.
        PluginUtils.addSuppressedCompat(primary, primary)
        assertEquals(listOf(other), primary.suppressed.toList())
    }

    @Test
    fun combinesCoroutineContexts() {
        val name = CoroutineName("cam")
        val job = Job()
        // Two different keys give a CombinedContext that finds both elements and folds them in the
        // order they were added.
        val context = PluginUtils.elementPlus(name, job)
        assertTrue(context is CombinedContext)
        assertSame(name, context[CoroutineName])
        assertSame(job, context[Job])
        assertEquals(listOf(name, job), context.fold(listOf<CoroutineContext.Element>()) { list, element -> list + element })
        assertEquals("[$name, $job]", context.toString())
        val reversed = PluginUtils.elementPlus(job, name)
        // Equality and hash ignore the join order but compare the elements, so a new Job makes the
        // contexts unequal.
        assertEquals(context, reversed)
        assertEquals(context.hashCode(), reversed.hashCode())
        assertNotEquals(context, PluginUtils.elementPlus(name, Job()))
        // Removing one key of a pair leaves the bare element, and adding the empty context returns
        // the same object.
        assertSame(name, context.minusKey(Job))
        assertSame(context, PluginUtils.contextPlus(context, EmptyCoroutineContext))

        // The same key replaces; the interceptor stays last.
        val renamed = PluginUtils.contextPlus(Dispatchers.Unconfined, context) + CoroutineName("other")
        assertEquals("[$job, ${CoroutineName("other")}, ${Dispatchers.Unconfined}]", renamed.toString())

        // For a single element, its own key gives the empty context and any other key gives the
        // element itself.
        assertSame(EmptyCoroutineContext, PluginUtils.minusKey(name, CoroutineName))
        assertSame(name, PluginUtils.minusKey(name, Job))
    }

    @Test
    fun interceptsThroughDispatcher() {
        val tasks = mutableListOf<Runnable>()
        // The executor only queues tasks, so the test decides when a dispatched resume actually
        // runs.
        val dispatcher = Executor { tasks += it }.asCoroutineDispatcher()
        val results = mutableListOf<Result<Any?>>()
        val base = BaseContinuation(Continuation(dispatcher) { results += it })
        // A dispatcher in the context yields a DispatchingContinuation, and it is cached, so the
        // second call returns the same wrapper.
        val intercepted = PluginUtils.intercepted(base)
        assertTrue(intercepted is DispatchingContinuation)
        assertSame(intercepted, PluginUtils.intercepted(base))
        // Resuming only queues one task; the result arrives when that task runs.
        intercepted.resume("done")
        assertTrue(results.isEmpty())
        tasks.single().run()
        assertEquals(listOf(Result.success("done")), results)

        // With no dispatcher, or for a continuation that is not a BaseContinuation, the argument
        // itself is returned.
        val plain = BaseContinuation(Continuation(EmptyCoroutineContext) {})
        assertSame(plain, PluginUtils.intercepted(plain))
        val other = Continuation<Any?>(EmptyCoroutineContext) {}
        assertSame(other, PluginUtils.intercepted(other))
    }

    @Test
    fun cameraRecordEqualityIncludesSeenAt() {
        // Details compare by content and seen-at times compare exactly; equal records hash alike.
        val details = linkedMapOf<Any?, Any?>("ip" to "192.0.2.21")
        assertEquals(CameraRecord(details, 10), CameraRecord(LinkedHashMap(details), 10))
        assertEquals(CameraRecord(details, 10).hashCode(), CameraRecord(LinkedHashMap(details), 10).hashCode())
        assertNotEquals(CameraRecord(details, 10), CameraRecord(details, 11))
    }
}
