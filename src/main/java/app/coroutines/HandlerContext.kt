/*
 * Coroutine dispatch, delays and the cancelling of delays all go through the one Handler given at
 * construction, so every block runs on that handler's looper thread.
 */
package app.coroutines

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.InternalCoroutinesApi

/** The main dispatcher: runs blocks on the handler's thread, the immediate one without a post when already there. */
@OptIn(InternalCoroutinesApi::class)
class HandlerContext(
    private val handler: Handler,
    private val invokeImmediately: Boolean = false
) : MainDispatcher() {

    /**
     * Only the plain context builds a twin here, and the twin returns itself, so
     * immediate.immediate makes no further instances; both share the same handler.
     */
    override val immediate: HandlerContext =
        if (invokeImmediately) this else HandlerContext(handler, true)

    /**
     * The plain context always returns true and posts. The immediate one returns false only when
     * the calling thread's looper is the handler's, and then the block runs in place.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { continuation.resume(Unit) }
        handler.postDelayed(block, timeMillis)
        // Removing the posted runnable on cancellation drops the pending resume from the handler's
        // queue.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
