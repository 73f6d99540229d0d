package com.quadatec.futurehistory.main

import consent.ConsentDialogFragment
import app.model.Tour

class ConfirmationCallback internal constructor(private val mapView: MainActivityMapView,
                                                private val tourId: Int,
                                                private val tour: Tour) : ConsentDialogFragment.Listener {
    /**
     * Only a confirmed result is recorded for this tour, but the tour is selected either way.
     */
    override fun onResult(value: Boolean) {
        if (value) mapView.mainViewModel.setGameConsentGranted.setGranted(tourId)
        mapView.selectedTour = tour
    }
}
