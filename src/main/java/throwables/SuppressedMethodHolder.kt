/*
 * Searches the public methods once for addSuppressed taking a single Throwable; the result is null
 * when no such method exists.
 */
package throwables

import java.lang.reflect.Method

/** Throwable.addSuppressed looked up by reflection, for releases where it cannot be called directly. */
object SuppressedMethodHolder {
    val addSuppressed: Method? = Throwable::class.java.methods.firstOrNull { method ->
        method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
    }
}
