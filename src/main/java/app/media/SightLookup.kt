package app.media

import app.model.Tour
import app.tour.repository.TourRepository

class SightLookup(private val tourRepository: TourRepository) {

	companion object

	/**
	 * The id goes straight to getTourById; the result is null for an unknown tour.
	 */
	fun getTourById(id: Int): Tour? {
		return tourRepository.getTourById(id)
	}
}
