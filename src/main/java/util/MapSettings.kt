package util

import android.content.Context
import app.network.isOnline

/** Map display rules shared by the map screens. */
object MapSettings {

    /**
     * Satellite (hybrid) tiles are used for close-up maps only while online, as on the main map,
     * since they are not available offline.
     */
    @JvmStatic
    fun useHybridMap(context: Context): Boolean = context.isOnline()
}
