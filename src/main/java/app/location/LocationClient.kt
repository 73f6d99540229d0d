/*
 * Defines a source of device locations delivered as a flow at an interval.
 */
package app.location

import android.location.Location
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration

interface LocationClient {
    fun getLocationUpdates(interval: Duration): Flow<Location>
}
