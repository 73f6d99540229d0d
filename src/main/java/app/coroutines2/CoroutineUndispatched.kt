@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines2

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Starts the coroutine on the current thread without dispatching, with the thread context
 * of [completion] installed while it runs until its first suspension.
 */
@Suppress("UNCHECKED_CAST")
public fun <R, T> (suspend R.() -> T).resumeCoroutine(receiver: R, completion: Continuation<T>) {
    // From here on cont, which may wrap completion for the debug probes, is the continuation that
    // gets resumed.
    val cont = probeCoroutineCreated(completion)
    val context = completion.context
    val value = try {
        // The thread context of completion is installed only for the synchronous run up to the
        // first suspension and is always restored in finally, even on a throw.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, cont)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension goes to the completion, not to the caller of
        // resumeCoroutine.
        cont.resumeWithException(e)
        return
    }
    // COROUTINE_SUSPENDED means the coroutine resumes cont itself later; any other value is the
    // finished result.
    if (value !== COROUTINE_SUSPENDED) {
        cont.resume(value as T)
    }
}

/**
 * Runs [block] undispatched with [cont] as its completion. Returns the result, or
 * [COROUTINE_SUSPENDED] when the block suspended or the scope still waits for children;
 * an exceptional completion is rethrown.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T, R> invokeUndispatched(
    cont: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    return try {
        block.startCoroutineUninterceptedOrReturn(receiver, cont)
    } catch (e: Throwable) {
        // A thrown exception becomes an unhandled exceptional state, so the scope completes with
        // it like any other failure.
        CompletedExceptionally(e, handled = false)
    }.let {
        if (it === COROUTINE_SUSPENDED) {
            COROUTINE_SUSPENDED
        } else {
            // While children still run, the scope reports waiting and the caller must suspend; a
            // failed final state is rethrown instead of returned.
            when (val state = cont.makeCompletingOnce(it)) {
                COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                is CompletedExceptionally -> throw state.cause
                else -> state.unboxState()
            }
        }
    }
}
