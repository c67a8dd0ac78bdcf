/*
 * Merges one element into an accumulated context as a fold step. Any old element with the same key
 * is dropped first, and any interceptor is then lifted back to the outer position around the rest.
 */
package coroutinecontext

import app.context.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The fold step of context plus; [kind] 1 is the plus fold, the only one there is. An element
 * replaces one with the same key, and the interceptor is kept outermost so it is found first.
 */
class ContextCombiner(private val kind: Int) : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext {
        val removed = acc.minusKey(element.key)
        if (removed === EmptyCoroutineContext) return element
        // For example, adding a new name to name plus job leaves job after the removal; with no
        // interceptor present, the result is the new name over job.
        val interceptor = removed[ContinuationInterceptor] ?: return CombinedContext(element, removed)
        val left = removed.minusKey(ContinuationInterceptor)
        return if (left === EmptyCoroutineContext) {
            CombinedContext(interceptor, element)
        } else {
            CombinedContext(interceptor, CombinedContext(element, left))
        }
    }
}
