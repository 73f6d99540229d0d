/*
 * Marks the stored flag by always writing true to the media cache.
 */
package sights.usecase

import app.media.cache.MediaCache

class FlagWriter(private val repository: MediaCache) {

    fun setFlag() {
        repository.writeFlag(true)
    }
}
