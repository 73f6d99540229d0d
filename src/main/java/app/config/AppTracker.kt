package app.config

import app.logging.Logs

/** Records what the user opens. */
object AppTracker {
    @JvmStatic
    fun trackTourDetailShown() = Logs.log("tour detail shown")

    @JvmStatic
    fun trackTourOpened() = Logs.log("tour opened")
}
