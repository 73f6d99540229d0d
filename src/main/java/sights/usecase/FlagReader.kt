package sights.usecase

import app.media.cache.MediaCache

class FlagReader(private val repository: MediaCache) {

    /**
     * Returns whatever the media cache holds for the flag.
     */
    fun isFlagSet(): Boolean {
        return repository.readFlag()
    }
}
