/*
 * Builds a TourDownloadsViewModel for ViewModelProvider and passes each held dependency straight
 * to its constructor.
 */
package app.melrevio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sight.TourPreferences
import app.tour.repository.TourRepository
import billing.BillingSkuCache
import com.quadatec.futurehistory.download.TourDownloader

class TourDownloadsViewModelFactory(
    private val settings: TourPreferences, private val tourRepository: TourRepository, private val melreVioManager: TourDownloader, private val billingDataSource: BillingSkuCache) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * The cast is unchecked, so a TourDownloadsViewModel comes back whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TourDownloadsViewModel(settings, tourRepository, melreVioManager, billingDataSource) as T
}
