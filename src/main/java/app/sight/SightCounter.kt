package app.sight

import app.model.Sight

/**
 * Counts the sights that offer a kind of media: A an overlay image (the then-and-now slider),
 * B a 360° image, C an augmented-reality view.
 */
object SightCounter {
    fun countCriteriaA(sights: List<Sight>) = sights.count { it.hasOverlayImage() }

    fun countCriteriaB(sights: List<Sight>) = sights.count { it.getImage360() != null }

    fun countCriteriaC(sights: List<Sight>) = sights.count { it.isFeatured() }
}
