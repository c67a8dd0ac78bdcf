/*
 * A Serializable holder whose text form names the carried exception.
 */
package result

import java.io.Serializable

/** A failed outcome that carries its [exception]. */
class Failure(@JvmField val exception: Throwable) : Serializable {
    override fun toString(): String = "Failure($exception)"
}
