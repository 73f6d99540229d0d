package com.quadatec.futurehistory.main

import dialog.ConfirmationDialog
import app.model.Tour

class ConfirmationCallback internal constructor(private val mapView: MainActivityMapView,
                                                private val position: Int,
                                                private val tour: Tour) : ConfirmationDialog.Listener {
    /**
     * Only a confirmed result is recorded for this position, but the tour is selected either way.
     */
    override fun onConfirmed(value: Boolean) {
        if (value) mapView.mainActivityViewModel.confirmationTracker().confirm(position)
        mapView.selectedTour = tour
    }
}
