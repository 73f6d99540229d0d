/*
 * Every emitted list, whose contents are ignored, requests map markers and then updates from the
 * view model.
 */
package com.quadatec.futurehistory.main

internal class MapUpdateCollector(private val mapView: MainActivityMapView) : suspend (List<Int>) -> Unit {

    override suspend fun invoke(value: List<Int>) {
        mapView.onMapMarkersRequested()
        mapView.onViewModelUpdated()
    }
}
