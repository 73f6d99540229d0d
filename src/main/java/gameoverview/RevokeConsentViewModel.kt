/*
 * Stops the geofencing controller and then records revoked consent for one tour, without touching
 * any GameOverviewViewModel state.
 */
package gameoverview

import android.content.Context
import androidx.lifecycle.ViewModel
import geofencing.SightCacheImpl
import zentavan.SightMarkerVisited

class RevokeConsentViewModel(
    private val tourId: Int,
    private val controller: SightCacheImpl,
    private val revokeConsent: SightMarkerVisited
) : ViewModel() {
    fun revoke(context: Context) {
        controller.stop(context)
        revokeConsent.setRevoked(tourId)
    }
}
