@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines2

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Reports [e] to [continuation] and rethrows it.
 */
@Suppress("LocalVariableName", "UNCHECKED_CAST")
private fun resumeWithException(continuation: Continuation<*>, e: Throwable): Nothing {
    // The completion receives the failure first, so anything waiting on it is finished; the throw
    // then also unwinds the caller.
    continuation.resumeWith(Result.failure(e))
    throw e
}

/**
 * Creates the coroutine and resumes it through its dispatcher in a cancellable way.
 */
@Suppress("LocalVariableName", "UNCHECKED_CAST", "SuspendFunctionOnCoroutineScope")
public fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // Created unintercepted, then wrapped by the context's interceptor, so the first step runs
        // through the dispatcher and not on the caller's thread.
        this.createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        // A failure while starting goes to the completion and is rethrown
        resumeWithException(completion, e)
    }
}

/**
 * Resumes this already created continuation through its dispatcher; a failure is reported to [completion].
 */
internal fun Continuation<Unit>.startCoroutineCatching(completion: Continuation<*>) {
    // Only the resume is guarded here, because the continuation was created beforehand by the
    // caller.
    try {
        this.intercepted()
            .resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}
