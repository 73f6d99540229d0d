package sights.usecase

import app.media.cache.TourListShownFlag

class FlagReader(private val repository: TourListShownFlag) {

    /**
     * Returns whatever the stored flag holds.
     */
    fun isFlagSet(): Boolean {
        return repository.readFlag()
    }
}
