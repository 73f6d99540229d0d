package gameoverview

import android.content.Context
import androidx.lifecycle.ViewModel
import geofencing.GameGeofencingController
import zentavan.SetGameConsentRevoked

class RevokeConsentViewModel(
    private val tourId: Int,
    private val controller: GameGeofencingController,
    private val revokeConsent: SetGameConsentRevoked
) : ViewModel() {
    /**
     * Tracking stops first, then revocation for this tour is stored.
     */
    fun revoke(context: Context) {
        controller.stop(context)
        revokeConsent.setRevoked(tourId)
    }
}
