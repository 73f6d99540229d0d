/*
 * Function-like source of tours, called with invoke or with plain call syntax.
 */
package app.tour.geofence2

import app.model.Tour

interface ToursSupplier {
    operator fun invoke(): List<Tour>
}
