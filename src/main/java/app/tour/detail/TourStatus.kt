/*
 * Combines a tour's purchase status with whether geofencing currently locks it.
 */
package app.tour.detail

data class TourStatus(val tourPurchaseStatus: TourPurchaseStatus, val isLockedViaGeofence: Boolean)
