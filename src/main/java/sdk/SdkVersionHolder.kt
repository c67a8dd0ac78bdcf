/*
 * Reads SDK_INT by reflection when first used; any thrown error gives null.
 */
package sdk

/** The Android SDK version, read once; null when not running on Android. */
object SdkVersionHolder {
    val sdkVersion: Int? = try {
        Class.forName("android.os.Build\$VERSION").getField("SDK_INT").getInt(null)
    } catch (error: Throwable) {
        null
    }
}
