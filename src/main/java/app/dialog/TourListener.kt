/*
 * Callbacks for a chosen tour and for changes to selected ids with their quantity text.
 */
package app.dialog

import app.model.Tour

interface TourListener {
    fun onTourChosen(tour: Tour)

    fun interface SelectionListener {
        fun onSelectionChanged(selectedIds: List<Int>, quantityText: CharSequence)
    }
}
