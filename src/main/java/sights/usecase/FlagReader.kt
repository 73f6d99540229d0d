package sights.usecase

import app.media.cache.MediaCache

class FlagReader(private val repository: MediaCache) {

    /**
     * Returns whatever the stored flag holds.
     */
    fun isFlagSet(): Boolean {
        return repository.readFlag()
    }
}
