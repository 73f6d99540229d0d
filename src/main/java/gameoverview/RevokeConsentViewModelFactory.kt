/*
 * Builds a RevokeConsentViewModel for a ViewModelProvider from a tour id, a controller and a
 * revocation marker.
 */
package gameoverview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import geofencing.SightCacheImpl
import zentavan.SightMarkerVisited

class RevokeConsentViewModelFactory(
    private val tourId: Int,
    private val gameGeofencingController: SightCacheImpl,
    private val setGameConsentRevokedUseCase: SightMarkerVisited
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored; a new RevokeConsentViewModel is returned via an unchecked cast to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RevokeConsentViewModel(
            tourId,
            gameGeofencingController,
            setGameConsentRevokedUseCase
        ) as T
    }
}
