/*
 * Every result goes straight to completion. The context is the one given at construction, which
 * defaults to completion's own. The intercepted slot starts null, so the first interception has to
 * create the wrapper.
 */
package continuations

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * A step that hands its result on to [completion]. [intercepted] caches the continuation that the
 * context's dispatcher wraps this one in.
 */
class BaseContinuation(
    val completion: Continuation<Any?>,
    val rawContext: CoroutineContext? = completion.context,
) : Continuation<Any?> {
    var intercepted: Continuation<Any?>? = null

    override val context: CoroutineContext
        get() = rawContext!!

    override fun resumeWith(result: Result<Any?>) = completion.resumeWith(result)
}
