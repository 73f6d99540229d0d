package app.coroutines

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * An exception handler that reports exceptions to the platform's uncaught exception pre-handler,
 * looked up reflectively via `Thread.getUncaughtExceptionPreHandler`.
 *
 * Exceptions are only forwarded on API 26 and 27.
 */
public class PreHandlerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Holds `this` until the first lookup, then the found method or null, so a failed lookup is
     * cached and never retried.
     */
    @Volatile
    private var _preHandler: Any? = this

    private fun getPreHandler(): Method? {
        val current = _preHandler
        if (current !== this) return current as Method?
        val method = runCatching {
            Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                .takeIf { Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) }
        }.getOrNull()
        _preHandler = method
        return method
    }

    public override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Forward to the pre-handler only on API 26 and 27.
        if (Build.VERSION.SDK_INT !in (Build.VERSION_CODES.O until Build.VERSION_CODES.P)) return
        // A null receiver works because the lookup only keeps a static method; a result that is
        // not a handler means nothing is reported.
        val handler: Any? = getPreHandler()?.invoke(null)
        val uncaughtExceptionHandler = when {
            handler is Thread.UncaughtExceptionHandler -> handler
            else -> null
        } ?: return
        uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception)
    }
}
