/*
 * Holds the start screen's tour list, legal-request flag and refresh flag. Construction hands the
 * settings to AppSettings and starts collecting the billing cache's owned-SKU state, so any
 * non-null owned set raises legalRequested. loadTours posts Loading, then forwards only the
 * repository's first result into tourList. requestLegal asks the billing manager for details of
 * every non-empty tour SKU, and downloadAllTours starts an update for each tour bought with the
 * currently owned SKUs.
 */
package app.start

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.Resource
import app.legal.LegalHomeGate
import app.logging.Logs
import app.model.Tour
import app.sight.AppSettings
import app.sight.TourPreferences
import app.tour.repository.TourRepository
import billing.BillingManager
import billing.BillingSkuCache
import com.quadatec.futurehistory.download.TourDownloader
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class InitialStartViewModel(
    settings: TourPreferences,
    val hasShownLegalHome: LegalHomeGate,
    private val tourRepository: TourRepository,
    private val billingClient: BillingManager,
    val taxonomyModel: AppSettings = AppSettings.getInstance(),
    private val dataSource: BillingSkuCache = BillingSkuCache
): ViewModel() {


    /**
     * A mediator lets loadTours attach each repository LiveData as a source and detach it after
     * one value.
     */
    private val tourListLiveData = MediatorLiveData<Resource<List<Tour>>>()
    private val legalRequestedData = MutableLiveData<Boolean>()
    private var isRefreshing = false
    /**
     * Set only through setLegalHomeShown and separate from the stored flag behind
     * hasShownLegalHome.
     */
    private var legalHomeShown = false

    init {
        taxonomyModel.setPrefs(settings)
        viewModelScope.launch {
            // The collector runs for the ViewModel's lifetime, and null emissions are skipped, so
            // it never clears the flag.
            dataSource.ownedSkusState.collectLatest {
                it?.let{ legalRequestedData.value = true }
            }
        }
    }

    val tourList: LiveData<Resource<List<Tour>>>
        get() = tourListLiveData

    private val getSelectedTours: List<Tour>
        get() {
            // A null owned state yields an empty SKU list, so the repository is asked with no
            // SKUs.
            val selectedSkus = dataSource.ownedSkusState.value?.toList() ?: emptyList()
            return tourRepository.getPurchasedTours(selectedSkus)
        }

    val legalRequested: LiveData<Boolean>
        get() = legalRequestedData

    fun setLegalHomeShown(shown: Boolean) {
        legalHomeShown = shown
    }

    val isLegalHomeShown: Boolean
        get() = legalHomeShown

    fun isRefreshing(): Boolean {
        return isRefreshing
    }

    fun downloadAllTours(context: Context, melreVioManager: TourDownloader) {
        // The getter runs here and again for the loop, so each queries the repository separately.
        Logs.forest.logDebug("Download all available tours: ${getSelectedTours.map { it.name }}")
        getSelectedTours
            .forEach {
                melreVioManager.startTourUpdate(context, it, false)
            }
    }

    /**
     * Loads the tours into [tourList].
     *
     * @param triggeredByPullToRefresh True if the load was triggered by a pull-to-refresh.
     * @param forced Passed on to the repository when requesting the tours.
     */
    fun loadTours(triggeredByPullToRefresh: Boolean, forced: Boolean) {
        isRefreshing = triggeredByPullToRefresh
        tourListLiveData.value = Resource.Loading()
        val networkLiveData = tourRepository.getToursLiveData(forced)

        // Forward the first result, then stop observing the source
        tourListLiveData.addSource(networkLiveData) { result ->
            tourListLiveData.value = result
            tourListLiveData.removeSource(networkLiveData)
        }
    }

    fun requestLegal() {
        billingClient.querySkuDetails(tourRepository.getAllTours().map { it.sku }.filter { it.isNotEmpty() })
        legalRequestedData.value = true
    }
}
