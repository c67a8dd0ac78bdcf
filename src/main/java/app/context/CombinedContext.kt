/*
 * Implements a coroutine context as a linked chain of nodes, where each node holds one element and
 * a left context that is either another node or a final context. Lookup, equality and key removal
 * walk the chain from the newest element toward the oldest. Folding works the other way and visits
 * the oldest element first. Adding another context is handed to PluginUtils.contextPlus.
 */
package app.context

import app.device.PluginUtils
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/** A context made of one [element] on top of the remaining [left] context. */
class CombinedContext(
    val element: Element,
    val left: CoroutineContext
) : CoroutineContext, Serializable {

    /**
     * Walks the chain in a loop instead of recursing and returns the newest matching element. At
     * the first non-combined tail it returns whatever that tail's own get gives.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var origin = this
        while (true) {
            val found = origin.element[key]
            if (found != null) {
                return found
            }
            val nested = origin.left
            if (nested !is CombinedContext) return nested[key]
            origin = nested
        }
    }

    // Equal when both chains have the same length and every element of this one is found in the other.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }

        val that = other

        fun sizeOf(ctx: CombinedContext): Int {
            // Starts at 2 because a single node already holds its element plus a non-combined
            // tail. For example, a node whose left is another node, whose left is a plain element,
            // counts 3.
            var depth = 2
            var node = ctx
            while (true) {
                val next = node.left
                node = next as? CombinedContext ?: return depth
                depth++
            }
        }

        if (sizeOf(that) != sizeOf(this)) {
            return false
        }

        var current = this
        while (true) {
            val mine = current.element
            // Each key is looked up in the other chain instead of comparing positions, so the same
            // elements in a different order still compare equal.
            if (that[mine.key] != mine) {
                return false
            }
            val nextLeft = current.left
            if (nextLeft !is CombinedContext) {
                val last = nextLeft as Element
                return that[last.key] == last
            }
            current = nextLeft
        }
    }

    /**
     * Adds up the hash codes down the chain, and a sum does not depend on order, so it stays in
     * step with the order-insensitive equals.
     */
    override fun hashCode(): Int =
        left.hashCode() + element.hashCode()

    override fun toString(): String {
        // Because fold goes oldest first, elements A then B render as "[A, B]".
        val body = fold("") { acc, part ->
            if (acc.isEmpty()) part.toString() else "$acc, $part"
        }
        return "[$body]"
    }

    /**
     * The left context is folded before this node's element is applied, so the operation sees
     * elements oldest first.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = operation(left.fold(initial, operation), element)

    /**
     * If this node's element has the key, the whole left context is returned. Otherwise removal
     * recurses leftward. An unchanged left keeps this same node, and an emptied left collapses to
     * the bare element, so no node ever wraps an empty context.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        if (this.element[key] != null) {
            return left
        }
        val updatedLeft = left.minusKey(key)
        return when {
            updatedLeft === left -> this
            updatedLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, updatedLeft)
        }
    }


    override fun plus(context: CoroutineContext): CoroutineContext = PluginUtils.contextPlus(this, context)


}
