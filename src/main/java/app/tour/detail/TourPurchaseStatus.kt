/*
 * Pairs whether the tour can be started with its SKU price, which is null when unknown.
 */
package app.tour.detail

data class TourPurchaseStatus(val isStartable: Boolean, val price: String?)
