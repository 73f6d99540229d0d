/*
 * Builds the main dispatcher once, from an asynchronous Handler on the main looper. Any exception
 * while building it leaves mainDispatcher null instead of propagating.
 */
package app.coroutines

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherLoader {

    @Volatile
    private var choreographer: Choreographer? = null

    val mainDispatcher: MainDispatcher? = runCatching {
        HandlerContext(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    /**
     * With async false a plain Handler is returned. On API 28 and up, createAsync is called
     * reflectively. Below that, the hidden (Looper, Callback, Boolean) constructor is tried with
     * async true. Only a missing constructor falls back to a plain Handler; other reflection
     * errors propagate to the caller.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val createAsync = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            return createAsync.invoke(null, looper) as Handler
        }
        return try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            ).newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async handler.
            Handler(looper)
        }
    }
}
