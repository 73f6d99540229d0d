package sights.usecase

import app.media.cache.TourListShownFlag

class FlagWriter(private val repository: TourListShownFlag) {

    /**
     * Only ever writes true; nothing in this class clears it.
     */
    fun setFlag() {
        repository.writeFlag(true)
    }
}
