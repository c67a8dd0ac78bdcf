/*
 * On each resume it asks the dispatcher whether dispatch is needed. If so, the result is captured
 * in a Runnable and handed to the dispatcher; otherwise the wrapped continuation is resumed on the
 * current thread.
 */
package dispatch

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** Resumes [continuation] through [dispatcher], or directly when the dispatcher needs no dispatch. */
class DispatchingContinuation(
    val dispatcher: CoroutineDispatcher,
    val continuation: Continuation<Any?>,
) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = continuation.context

    override fun resumeWith(result: Result<Any?>) {
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
        } else {
            continuation.resumeWith(result)
        }
    }
}
