package app.sight

import app.model.Sight

/**
 * Counts the sights that offer a kind of media: an overlay image (the then-and-now slider), a 360°
 * image, or (featured sights) an augmented-reality view.
 */
object SightCounter {
    fun countWithImageSlider(sights: List<Sight>) = sights.count { it.hasOverlayImage() }

    fun countWithImage360(sights: List<Sight>) = sights.count { it.getImage360() != null }

    fun countFeatured(sights: List<Sight>) = sights.count { it.isFeatured() }
}
