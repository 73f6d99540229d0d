package app.context

import android.content.Context

/** Told when a context becomes available to the registry. */
fun interface ContextListener {
    fun onContextAttached(context: Context)
}
