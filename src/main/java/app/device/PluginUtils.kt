/*
 * Gathers static helpers for an Android app that hosts a Flutter engine and reaches a camera over
 * its Wi-Fi hotspot. It also declares abstract atomic-update hooks that subclasses implement for
 * ResolvableFuture and FutureWaiter fields. The camera path runs through getCameraWifiAddress: it
 * picks the single non-VPN Wi-Fi network, then takes a host either from a typed IPv4 address or
 * from the DHCP server and default gateways, and accepts a candidate only when isReachable finds
 * it on a directly connected route. updateScreenMetrics needs findActivity to reach an Activity
 * before it measures the display and passes the size and density to the engine. The remaining
 * helpers cover JSON wrapping, reflection, exception suppression, bitmap mirroring, media rotation
 * and coroutine contexts, while the four trace fields are mutable companion state that no helper
 * here reads.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.ExifInterface
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import compat.InsetsBuilderApi20
import compat.InsetsBuilderApi29
import compat.InsetsBuilderApi30
import compat.WindowCompatApi30
import continuations.BaseContinuation
import coroutinecontext.ContextCombiner
import dispatch.DispatchingContinuation
import futures.FutureListener
import futures.FutureWaiter
import futures.ResolvableFuture
import io.flutter.embedding.engine.EngineHandle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.loader.FlutterAppInfo
import io.flutter.embedding.engine.loader.ManifestKey
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineDispatcher
import media.ImageMetadata
import org.json.JSONArray
import org.json.JSONObject
import result.Failure
import sdk.SdkVersionHolder
import throwables.SuppressedMethodHolder

/**
 * Subclasses supply the enabled toggle and the update operations on future and waiter fields. The
 * companion's helpers need no instance.
 */
abstract class PluginUtils {
    /**
     * The default does nothing, so subclasses override it only when they need to react to a
     * change.
     */
    open fun onEnabledChanged(enabled: Boolean) {}

    abstract fun setEnabled(enabled: Boolean)

    abstract fun casListeners(future: ResolvableFuture?, listener: FutureListener?): Boolean

    abstract fun casValue(future: ResolvableFuture?, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: ResolvableFuture?, expect: FutureWaiter?, update: FutureWaiter?): Boolean

    abstract fun putNext(waiter: FutureWaiter?, next: FutureWaiter?)

    abstract fun putThread(waiter: FutureWaiter?, thread: Thread?)

    companion object {
        // Shared, mutable and public through @JvmField, so Java callers see it as a plain static
        // field; nothing in this class reads or assigns it.
        @JvmField
        var traceTag: Long = 0L

        // Each of the three Method fields starts as null and stays null until a caller assigns it.
        @JvmField
        var traceTagEnabledMethod: Method? = null

        @JvmField
        var traceBeginMethod: Method? = null

        @JvmField
        var traceEndMethod: Method? = null

        // Walks down the chain of ContextWrapper base contexts until it meets an Activity. It
        // returns null for a null context, a wrapper whose base is null, or any context that is
        // neither kind.
        @JvmStatic
        fun findActivity(context: Context?): Activity? {
            var current = context ?: return null
            while (true) {
                // Activity is itself a ContextWrapper, so the Activity branch must be tested first
                // or the loop would unwrap past the Activity it is looking for.
                when (current) {
                    is Activity -> return current
                    is ContextWrapper -> current = current.baseContext ?: return null
                    else -> return null
                }
            }
        }

        // From API 30 the flag goes straight to WindowCompatApi30. Older versions toggle three
        // deprecated layout bits on the decor view instead, so passing true means content is not
        // laid out beneath the system bars.
        @JvmStatic
        fun setFullscreen(window: Window, enabled: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompatApi30.setDecorFitsSystemWindows(window, enabled)
            } else {
                @Suppress("DEPRECATION")
                val decorView: View = window.decorView
                @Suppress("DEPRECATION")
                val flags = decorView.systemUiVisibility
                // Stable, hide-navigation and fullscreen layout flags.
                @Suppress("DEPRECATION")
                val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Only the three layout bits change; any other visibility bits already set on the
                // decor view are kept as they were.
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = if (enabled) {
                    // true clears the bits with a mask (flags and not layoutFlags), and false
                    // below ORs them back in.
                    flags and layoutFlags.inv()
                } else {
                    flags or layoutFlags
                }
            }
        }

        // Byte-wise prefix test. A null prefix or one longer than data gives false, and an empty
        // prefix gives true because the loop never runs. For example, data [1,2,3] with prefix
        // [1,2] gives true, and prefix [1,3] fails at index 1.
        @JvmStatic
        fun startsWith(data: ByteArray, prefix: ByteArray?): Boolean {
            if (prefix != null && data.size >= prefix.size) {
                for (index in prefix.indices) {
                    if (data[index] != prefix[index]) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        // Reads a boolean meta-data entry from the application's manifest. It yields false when
        // the package lookup fails, when there is no meta-data bundle, or when the key is absent.
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            @Suppress("DEPRECATION")
            val applicationInfo = try {
                val appContext = context.applicationContext
                appContext.packageManager.getApplicationInfo(
                    appContext.packageName,
                    PackageManager.GET_META_DATA,
                )
            } catch (error: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", error)
                null
            }
            // The comparison with true turns the nullable chain into a plain Boolean, so every
            // null step counts as false.
            return applicationInfo?.metaData?.getBoolean(
                "io.flutter.embedding.android.EnableContentSizing",
                false,
            ) == true
        }

        // Measures the full display rather than the current window and reports it to the engine's
        // native side together with the screen density. binding must be a FlutterEngine, because
        // the cast further down throws otherwise.
        @JvmStatic
        @Suppress("DEPRECATION")
        fun updateScreenMetrics(context: Context, binding: EngineHandle) {
            // Without an Activity nothing is measured and the engine keeps whatever metrics it had
            // before.
            val activity = findActivity(context) ?: return
            val displayBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The maximum window metrics give the largest bounds a window of this activity
                // could take, including the areas behind the system bars.
                activity.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
            } else {
                val display = activity.getSystemService(Context.WINDOW_SERVICE).let { service ->
                    (service as WindowManager).defaultDisplay
                }
                // getRealSize reports the whole physical display, and the Rect is anchored at the
                // origin, so width and height equal the display size.
                val size = Point()
                display.getRealSize(size)
                Rect(0, 0, size.x, size.y)
            }

            // The insets are obtained but do not affect the reported size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    throw Exception("Incompatible SDK version")
                }
                WindowInsetsHelperApi30.currentWindowInsets(activity)
            } else {
                val builder = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> InsetsBuilderApi30()
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> InsetsBuilderApi29()
                    else -> InsetsBuilderApi20()
                }
                builder.build()
            }

            // Each require throws IllegalArgumentException when the rectangle is inverted;
            // otherwise the same Rect passes through unchanged.
            val padding = displayBounds.run {
                require(left <= right) { "Left must be less than or equal to right, left: $left, right: $right" }
                require(top <= bottom) { "top must be less than or equal to bottom, top: $top, bottom: $bottom" }
                this
            }
            // For example, bounds (0, 0, 1080, 2400) give a width of 1080 and a height of 2400,
            // both as floats.
            val displayWidth = Rect(
                padding.left,
                padding.top,
                padding.right,
                padding.bottom,
            ).width().toFloat()
            val displayHeight = Rect(
                padding.left,
                padding.top,
                padding.right,
                padding.bottom,
            ).height().toFloat()
            (binding as FlutterEngine).flutterJNI.updateDisplayMetrics(
                Display.DEFAULT_DISPLAY,
                displayWidth,
                displayHeight,
                context.resources.displayMetrics.density,
            )
        }

        // Resolves the camera's IPv4 host on the one Wi-Fi network and returns it with that
        // network's handle. Every failure is an IllegalArgumentException carrying a user-facing
        // message. UnknownHostException is declared because the addresses are built with
        // InetAddress.getByAddress.
        @JvmStatic
        @Throws(UnknownHostException::class)
        fun getCameraWifiAddress(context: Context, manualHost: String?): Map<String, Any> {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Networks whose capabilities come back null are dropped, as are Wi-Fi links that also
            // carry the VPN transport.
            @Suppress("DEPRECATION")
            val wifiNetworks = connectivityManager.allNetworks.map { network ->
                network to connectivityManager.getNetworkCapabilities(network)
            }.filter { (_, capabilities) ->
                capabilities != null &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }.map { (network) ->
                network
            }

            // Having no Wi-Fi network and having more than one are rejected separately, so exactly
            // one network reaches the lookup below.
            if (wifiNetworks.isEmpty()) {
                throw IllegalArgumentException("请先在手机 Wi-Fi 设置中加入机身显示的热点，再连接。")
            }
            if (wifiNetworks.size != 1) {
                throw IllegalArgumentException("检测到多个 Wi-Fi 网络，请在系统设置中只保留相机热点连接。")
            }

            val network = wifiNetworks.first()
            // Null link properties mean the network has no address configuration yet, and the
            // connection attempt is refused.
            val linkProperties = connectivityManager.getLinkProperties(network)
                ?: throw IllegalArgumentException("手机正在获取 Wi-Fi 地址，请稍后再连接。")
            // The phone's own addresses are collected so that isReachable can refuse them as
            // camera hosts.
            val networkAddresses = linkProperties.linkAddresses
                .mapTo(ArrayList()) { it.address }
            val routes = linkProperties.routes

            @Suppress("DEPRECATION")
            val host = if (!manualHost.isNullOrBlank()) {
                val manualAddress = manualHost.split(".")
                    .map { it.toIntOrNull() }
                    .takeIf { parts -> parts.size == 4 && parts.none { it == null || it !in 0..255 } }
                    ?.mapNotNull { it?.toByte() }
                    ?.toByteArray()
                    ?.let { bytes -> InetAddress.getByAddress(bytes) as Inet4Address }
                    ?: throw IllegalArgumentException("请输入相机的 IPv4 地址。")
                // A typed address is used only if it sits on a directly connected route of this
                // network and is not the phone's own address.
                if (!isReachable(networkAddresses, routes, manualAddress)) {
                    throw IllegalArgumentException("相机 IP 不在当前 Wi-Fi 网段，请核对机身地址。")
                }
                manualAddress
            } else {
                // From API 30 the DHCP server comes from the link properties. Older versions read
                // the deprecated DhcpInfo, where a value of 0 is treated as no server.
                val dhcpServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    linkProperties.dhcpServerAddress
                } else {
                    (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                        .dhcpInfo
                        ?.serverAddress
                        ?.takeIf { it != 0 }
                        ?.let { ip ->
                            // DhcpInfo stores the address with its lowest byte first.
                            val bytes = ByteArray(4) { index ->
                                ((ip shr (index * 8)) and 0xFF).toByte()
                            }
                            // For example, the integer 0x0101A8C0 splits into the bytes C0, A8,
                            // 01, 01, which gives 192.168.1.1.
                            InetAddress.getByAddress(bytes) as Inet4Address
                        }
                }

                // Candidates are tried in order: the DHCP server first, then the IPv4 gateways of
                // default routes. The first one isReachable accepts wins, so a gateway that
                // repeats the DHCP server does no harm.
                buildList {
                    dhcpServer?.let(::add)
                    addAll(
                        routes
                            .filter { it.isDefaultRoute }
                            .mapNotNull(RouteInfo::getGateway)
                            .filterIsInstance<Inet4Address>(),
                    )
                }.firstOrNull { address ->
                    isReachable(networkAddresses, routes, address)
                } ?: throw IllegalArgumentException("没有找到热点地址，请在手动连接中填写机身 IPv4 地址。")
            }

            // hostAddress gives the dotted text form, and networkHandle is a Long that identifies
            // the chosen network.
            return mapOf(
                "host" to host.hostAddress!!,
                "network" to network.networkHandle,
            )
        }

        /**
         * True when the address lies on a directly connected route and is not one of the device's own addresses.
         */
        @JvmStatic
        fun isReachable(
            networkAddresses: ArrayList<InetAddress>,
            routes: List<RouteInfo>,
            address: Inet4Address,
        ): Boolean {
            // Wildcard, loopback and multicast addresses are refused, as are the device's own
            // addresses and any link that has no routes at all.
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isMulticastAddress ||
                address in networkAddresses || routes.isEmpty()
            ) {
                return false
            }

            return routes.any { route ->
                val gatewayOnLocalRoute = !route.isDefaultRoute && (route.gateway == null || route.gateway.isAnyLocalAddress)
                gatewayOnLocalRoute && route.destination.contains(address)
            }
        }

        // Collects two manifest strings and the native library directory into a FlutterAppInfo. A
        // failed package lookup is rethrown unchecked, and a missing meta-data bundle leaves both
        // strings null.
        @JvmStatic
        fun readFlutterMetadata(context: Context): FlutterAppInfo {
            val packageInfo = try {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                )
            } catch (error: PackageManager.NameNotFoundException) {
                throw RuntimeException(error)
            }

            // The primary key is tried first, and the legacy key is used only when the primary one
            // is absent. The secondary value below follows the same fallback.
            @Suppress("DEPRECATION")
            val flutterMetadata = packageInfo.metaData
                ?.let { metadata ->
                    metadata.getString(ManifestKey.PRIMARY_VALUE.key, null)
                        ?: metadata.getString(ManifestKey.PRIMARY_VALUE_LEGACY.key)
                }
            // These two entries are read without using their values.
            packageInfo.metaData?.getString(ManifestKey.PROBED_VALUE.key, null)
            packageInfo.metaData?.getString(ManifestKey.PROBED_VALUE_EXTRA.key, null)
            @Suppress("DEPRECATION")
            val mergedMetadata = packageInfo.metaData
                ?.let { metadata ->
                    metadata.getString(
                        ManifestKey.SECONDARY_VALUE.key,
                        null,
                    ) ?: metadata.getString(
                        ManifestKey.SECONDARY_VALUE_LEGACY.key,
                    )
                }
            val nativeLibraryDir = packageInfo.nativeLibraryDir

            return FlutterAppInfo(
                flutterMetadata,
                mergedMetadata,
                nativeLibraryDir,
            )
        }

        // Caps the string at 127 characters. A 130-character tag loses its last 3, and shorter
        // strings come back as the same instance.
        @JvmStatic
        fun truncateString(logTag: String): String = if (logTag.length > 127) {
            logTag.substring(0, 127)
        } else {
            logTag
        }

        // Undoes only the four mirroring EXIF orientations. Normal and pure rotation values come
        // back untouched, and unknown values are logged and returned as they are. When a new
        // bitmap is made the source is recycled, so callers must use only the returned bitmap
        // afterwards.
        @JvmStatic
        fun applyExifOrientation(source: Bitmap?, orientation: Int): Bitmap? {
            if (source == null) {
                return null
            }

            val matrix = Matrix()
            // This first switch only filters: early returns cover every case that needs no
            // mirroring, and only the four flip-type values fall through.
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL,
                ExifInterface.ORIENTATION_ROTATE_180,
                ExifInterface.ORIENTATION_ROTATE_90,
                ExifInterface.ORIENTATION_ROTATE_270 -> return source
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                ExifInterface.ORIENTATION_FLIP_VERTICAL,
                ExifInterface.ORIENTATION_TRANSPOSE,
                ExifInterface.ORIENTATION_TRANSVERSE -> Unit
                else -> {
                    Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                    return source
                }
            }

            // Scaling about the centre keeps the mirrored image inside the same bounds; with a
            // width of 100, x becomes 100 - x.
            val centerX = source.width / 2f
            val centerY = source.height / 2f
            when (orientation) {
                // Horizontal flip and transverse are mirrored left to right, while vertical flip
                // and transpose are mirrored top to bottom. No rotation is added for any of them.
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                ExifInterface.ORIENTATION_TRANSVERSE -> matrix.setScale(-1f, 1f, centerX, centerY)
                ExifInterface.ORIENTATION_FLIP_VERTICAL,
                ExifInterface.ORIENTATION_TRANSPOSE -> matrix.setScale(1f, -1f, centerX, centerY)
            }
            val rotated = Bitmap.createBitmap(
                source,
                0,
                0,
                source.width,
                source.height,
                matrix,
                true,
            )
            // createBitmap may hand back the source itself, and recycling it in that case would
            // destroy the returned bitmap.
            if (rotated != source) {
                source.recycle()
            }
            return rotated
        }

        // Writes the displayed width, height and rotation of the first image track into data. If
        // there is no image track, or the extractor throws, data keeps its previous values and the
        // error is only logged.
        @JvmStatic
        fun readImageRotation(data: ImageMetadata, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                var rotationDegrees = 0
                for (index in 0 until trackCount) {
                    val trackFormat = extractor.getTrackFormat(index)
                    if (trackFormat.getString(MediaFormat.KEY_MIME)?.startsWith("image/") == true) {
                        if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                            rotationDegrees = trackFormat.getInteger(MediaFormat.KEY_ROTATION)
                        }
                        // At 90 or 270 degrees the decoded sides trade places. For example, a
                        // decoded 4000 x 3000 image at 90 degrees is reported as 3000 wide and
                        // 4000 high.
                        val shouldSwap = rotationDegrees == 90 || rotationDegrees == 270
                        val width = if (shouldSwap) data.decodedHeight else data.decodedWidth
                        val height = if (shouldSwap) data.decodedWidth else data.decodedHeight
                        data.width = width
                        data.height = height
                        data.rotationDegrees = rotationDegrees
                        // Returning here means later image tracks are never examined.
                        return
                    }
                }
            } catch (error: Exception) {
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", error)
            }
        }

        // Rethrows the exception carried by a Failure; any other receiver, null included, passes
        // silently.
        @JvmStatic
        fun Any?.throwIfFailed() {
            if (this is Failure) {
                throw exception
            }
        }

        @JvmStatic
        fun createFailure(exception: Throwable): Failure = Failure(exception)

        /**
         * Runs a reflection check and logs [errorMessage] when it fails or a class or method is missing.
         */
        @JvmStatic
        fun validateReflection(errorMessage: String?, block: () -> Boolean): Boolean {
            // Only ClassNotFoundException and NoSuchMethodException are caught and turned into
            // false; any other exception from block reaches the caller. A false result with a null
            // message is returned without logging.
            try {
                val result = block()
                if (!result && errorMessage != null) {
                    Log.e("ReflectionGuard", errorMessage)
                }
                return result
            } catch (error: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (errorMessage ?: ""))
            } catch (error: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (errorMessage ?: ""))
            }
            return false
        }

        // Turns a value into something org.json accepts. Null becomes JSONObject.NULL, and
        // collections, arrays and maps are converted recursively. Primitives and strings pass
        // through, other java.* types become their toString, and anything else gives null.
        @JvmStatic
        fun wrap(value: Any?): Any? {
            if (value == null) {
                return JSONObject.NULL
            }
            if (value is JSONArray || value is JSONObject || value == JSONObject.NULL) {
                return value
            }
            try {
                if (value is Collection<*>) {
                    val array = JSONArray()
                    for (item in value) {
                        array.put(wrap(item))
                    }
                    return array
                }
                // Reflective access covers primitive arrays as well as object arrays, so an
                // IntArray [1, 2] becomes the JSON array [1, 2].
                if (value.javaClass.isArray) {
                    val array = JSONArray()
                    val length = java.lang.reflect.Array.getLength(value)
                    for (index in 0 until length) {
                        array.put(wrap(java.lang.reflect.Array.get(value, index)))
                    }
                    return array
                }
                if (value is Map<*, *>) {
                    val jsonObject = JSONObject()
                    for ((key, item) in value) {
                        // A key that is not a String fails the cast, and JSONObject refuses a null
                        // key. Either exception is caught below, and the whole map then yields
                        // null.
                        jsonObject.put(key as String?, wrap(item))
                    }
                    return jsonObject
                }
                if (value is Boolean || value is Byte || value is Char || value is Double ||
                    value is Float || value is Int || value is Long || value is Short
                ) {
                    return value
                }
                if (value is String) {
                    return value
                }
                // A class with no package makes getPackage() return null, so the resulting
                // exception is caught and the value is treated like any other unknown type.
                if (value.javaClass.getPackage().name.startsWith("java.")) {
                    return value.toString()
                }
            } catch (error: Exception) {
            }
            // Values that match no branch, and any exception raised while converting, both end
            // here with null.
            return null
        }

        @JvmStatic
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        fun addSuppressedCompat(throwable: Throwable, exception: Throwable) {
            // A throwable cannot suppress itself, so passing the same object twice does nothing.
            if (throwable !== exception) {
                val sdkVersion = SdkVersionHolder.sdkVersion
                // Before API 19 the method is reached through reflection.
                if (sdkVersion != null && sdkVersion < Build.VERSION_CODES.KITKAT) {
                    // A null sdkVersion skips this branch and uses the direct call. If the
                    // reflective method is null, the safe call means nothing is recorded.
                    SuppressedMethodHolder.addSuppressed?.invoke(throwable, exception)
                } else {
                    (throwable as java.lang.Throwable).addSuppressed(exception)
                }
            }
        }

        // Widens each Int of an IntArray to a Long, so [1, 2] becomes [1L, 2L]. A LongArray is
        // returned as the same instance, and any other type, or null, gives null.
        @JvmStatic
        fun toLongArray(value: Serializable?): LongArray? {
            if (value is IntArray) {
                val result = LongArray(value.size)
                for (index in value.indices) {
                    result[index] = value[index].toLong()
                }
                return result
            }
            if (value is LongArray) {
                return value
            }
            return null
        }

        // Compares classes for exact identity, so a method declared to return a subclass or
        // superclass of the container's class gives false.
        @JvmStatic
        fun doesReturn(method: Method, container: ClassBasedDeclarationContainer): Boolean =
            method.returnType == container.jClass

        // Maps a primitive class to its boxed counterpart: for example, Int::class gives int,
        // which becomes java.lang.Integer. Non-primitive classes come back unchanged, and a KClass
        // that is not a ClassReference makes the cast throw.
        @JvmStatic
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        fun javaObjectType(kClass: KClass<*>): Class<*> {
            val javaClass = (kClass as ClassReference).jClass
            if (javaClass.isPrimitive) {
                when (javaClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return java.lang.Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                }
            }
            return javaClass
        }

        // An InvocationTargetException is unwrapped. A RuntimeException cause is rethrown as it
        // is, and any other cause is wrapped in a new RuntimeException. Any other exception is
        // only logged at verbose level.
        @JvmStatic
        fun handleReflectionException(methodName: String, exception: Exception) {
            if (exception is InvocationTargetException) {
                val cause = exception.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call $methodName via reflection", exception)
        }

        /**
         * Returns the continuation wrapped by the context's dispatcher, caching the result on the continuation.
         */
        @JvmStatic
        fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> {
            val base = continuation as? BaseContinuation
            if (base != null) {
                val cached = base.intercepted
                if (cached == null) {
                    // rawContext must not be null here. The interceptor must be a
                    // CoroutineDispatcher, because any other interceptor makes the cast throw.
                    val interceptor = base.rawContext!![ContinuationInterceptor]
                    val result: Continuation<Any?> = if (interceptor != null) {
                        DispatchingContinuation(interceptor as CoroutineDispatcher, base)
                    } else {
                        base
                    }
                    // Caching means every later call returns this same instance. Continuations
                    // that are not a BaseContinuation are returned as they are and never cached.
                    base.intercepted = result
                    return result
                }
                return cached
            }
            return continuation
        }

        // The list is immutable, holds exactly one element, and accepts null.
        @JvmStatic
        fun singletonList(element: Any?): List<Any?> = Collections.singletonList(element)

        // A single element acts as a one-entry context: removing its own key leaves the empty
        // context, and any other key leaves the element unchanged.
        @JvmStatic
        fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
            if (element.key == key) EmptyCoroutineContext else element

        @JvmStatic
        fun elementPlus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext =
            contextPlus(element, context)

        // An empty right-hand context returns current without folding. Otherwise each element of
        // context is folded onto current through ContextCombiner(1).
        @JvmStatic
        fun contextPlus(current: CoroutineContext, context: CoroutineContext): CoroutineContext {
            if (context === EmptyCoroutineContext) {
                return current
            }
            return context.fold(current, ContextCombiner(1))
        }

        // Calls the static registerWith(FlutterEngine) through reflection, which is why the
        // receiver passed to invoke is null. Any failure to find or call it is logged twice and
        // swallowed, so the engine goes on without those registrations.
        @JvmStatic
        fun registerGeneratedPlugins(engine: FlutterEngine) {
            try {
                GeneratedPluginRegistrant::class.java
                    .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                    .invoke(null, engine)
            } catch (error: Exception) {
                Log.e(
                    "GeneratedPluginsRegister",
                    "Tried to automatically register plugins with FlutterEngine ($engine) but could not find or invoke the GeneratedPluginRegistrant.",
                )
                Log.e("GeneratedPluginsRegister", "Received exception while registering", error)
            }
        }
    }
}
