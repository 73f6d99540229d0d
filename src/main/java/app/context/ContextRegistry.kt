/*
 * Holds at most one Android Context and tells every registered ContextListener when one is
 * attached; a listener added after attachment gets the current context right away.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextRegistry {
    @Volatile
    private var context: Context? = null
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun addListener(listener: ContextListener) {
        listeners.add(listener)
        context?.let { listener.onContextAttached(it) }
    }

    /**
     * Listeners are not notified when the context is cleared.
     */
    fun clearContext() {
        context = null
    }

    fun attachContext(context: Context) {
        this.context = context
        listeners.forEach { listener -> listener.onContextAttached(context) }
    }

    fun getContext(): Context? = context

    fun removeListener(listener: ContextListener) {
        listeners.remove(listener)
    }
}
