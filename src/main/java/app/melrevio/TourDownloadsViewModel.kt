/*
 * Drives bulk download and removal of tours. The purchased tours come from the repository,
 * filtered by the SKUs the billing cache owns now. Each bulk action is a cold Flow that starts or
 * cancels one tour's work through the downloader and then emits that tour. The size helpers and
 * change checks compare a caller's tour list with the purchased set by id.
 */
package app.melrevio

import android.content.Context
import androidx.lifecycle.ViewModel
import app.common.formatFileSize
import app.config.BuildFlavor
import app.model.Tour
import app.sight.TourPreferences
import app.tour.repository.TourRepository
import billing.BillingSkuCache
import com.quadatec.futurehistory.download.TourDownloader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class TourDownloadsViewModel(
    private val appSettings: TourPreferences, private val tourRepository: TourRepository, private val melreVioManager: TourDownloader, private val billingDataSource: BillingSkuCache) :
    ViewModel() {
    /**
     * Read once when the view model is built; hasPendingChanges and isUnchanged both depend on it.
     */
    private val hasPremium = BuildFlavor.isPremium()
    /**
     * A null owned-SKU state becomes an empty list before the repository lookup.
     */
    private fun loadSelectedTours(): List<Tour> = tourRepository.getPurchasedTours(billingDataSource.ownedSkusState.value?.toList() ?: emptyList())

    private fun formatTotalSize(tours: List<Tour>): String = formatFileSize(tours.sumOf { it.fileSize })

    fun downloadAllTours(context: Context): Flow<Tour> =
        flow {
             // Nothing runs until the flow is collected, and each tour's update starts before that
             // tour is emitted.
             for (tour in loadSelectedTours()) {
                 melreVioManager.startTourUpdate(context, tour, false)
                 emit(tour)
             }
        }

    fun formatSize(tours: List<Tour>): String = formatTotalSize(tours)

    fun formatSizeDelta(tours: List<Tour>): String {
        val currentlyDownloaded = loadSelectedTours().map { tour -> tour.id }
        val willBeDownloaded = tours.map { tour -> tour.id }
        // Only the tours that downloading all would add to the given list.
        val combined = currentlyDownloaded - willBeDownloaded
        val combinedTours = tourRepository.getToursByIds(combined)
        return formatTotalSize(combinedTours)
    }

    fun hasPendingChanges(tours: List<Tour>): Boolean {
        if (hasPremium) {
            val targetIds = tours.map { it.id }.toSet()
            val currentIds = loadSelectedTours().map { it.id }.toSet()
            // Comparing sets ignores order and duplicates, so given 3, 1, 1 against purchased 1, 3
            // shows no pending change.
            return targetIds != currentIds
        }
        return false
    }

    /**
     * A non-premium build gets false here, as it does from hasPendingChanges.
     */
    fun isUnchanged(tours: List<Tour>): Boolean = hasPremium && !hasPendingChanges(tours)

    fun removeTours(context: Context, tours: List<Tour>): Flow<Tour> =
        flow {
            val ids = tours.map { it.id }

            ids.forEach { id ->
                val tour = tourRepository.getTourById(id)!!
                melreVioManager.cancelMelreVio(context, tour)
                emit(tour)
            }
        }

    fun updatePendingTourDownloads(context: Context): Flow<Tour> =
        flow {
            val tourIdsToDownload = appSettings.getTourIdsToDownload()

            for (id in tourIdsToDownload) {
                // Ids that do not resolve are skipped here, where removal would throw.
                val tour = tourRepository.getTourById(id)
                if (tour != null) {
                    melreVioManager.startTourUpdate(context, tour, false)
                    emit(tour)
                }
            }
        }
}
