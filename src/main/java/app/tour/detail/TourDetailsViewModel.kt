/*
 * Holds the state for one tour's detail screen by combining billing data with the geofence lock
 * state. On construction it loads the tour from the repository and starts two eager flows in
 * viewModelScope. The first turns the cached SKU details and the owned SKUs into a
 * TourPurchaseStatus. The second joins that status with the lock flow into a TourStatus, which is
 * exposed as LiveData. purchaseTour uses the SKU details captured by the first flow.
 */
package app.tour.detail

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.model.Sight
import app.tour.geofence2.IsTourLockedUseCase
import app.tour.geofence2.UnlockGeofencingTourUseCase
import app.tour.repository.TourRepository
import billing.BillingManager
import billing.BillingSkuCache
import com.android.billingclient.api.SkuDetails
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tutorial.HasShownIntroductionTutorial

class TourDetailsViewModel(
    private val tourId: Int,
    private val tourRepository: TourRepository,
    private val billingClient: BillingManager,
    val hasShownIntroductionTutorial: HasShownIntroductionTutorial,
    dataSource: BillingSkuCache = BillingSkuCache,
    isTourLocked: IsTourLockedUseCase,
    private val unlockGeofencingTour: UnlockGeofencingTourUseCase
) : ViewModel() {

  /**
   * Non-lazy properties
   */
  private var skuDetails: SkuDetails? = null
  private val purchaseStatusFlow = MutableStateFlow<TourPurchaseStatus?>(null)
  private val tourStatusFlow = MutableStateFlow<TourStatus?>(null)

  /**
   * TourStatus LiveData instance
   */
  private val tourStatusData: LiveData<TourStatus?> = tourStatusFlow.asLiveData()

  fun purchaseTour(activity: Activity) {
    // Does nothing until the billing cache has supplied details for this tour's SKU.
    val details = skuDetails ?: return
    billingClient.launchPurchaseFlow(activity, details)
  }

  /**
   * availableOptions reads this during construction, so a tour id the repository cannot find makes
   * creation throw.
   */
  private val tourInfoLazy = lazy { tourRepository.getTourById(tourId)!! }

  val tourInfo get() = tourInfoLazy.value

  fun getTourStatusLiveData() = tourStatusData

  val availableOptions: List<Sight> = tourInfo.sights.filter { it.isPremium() }

  /**
   * Lazy properties
   */
  private val skuIdLazy = lazy {
    // A blank SKU id becomes null, so no details lookup or ownership match can succeed for it.
    tourInfo.skuId.takeIf { it.isNotBlank() }
  }



  private fun resolveSkuId(): String? = skuIdLazy.value

  /**
   * A null list of owned SKUs counts as not owned.
   */
  private fun containsSkuId(skuIds: List<String>?) = skuIds?.contains(resolveSkuId()) ?: false

  private fun isSkuPurchased(skuIds: List<String>?): Boolean = tourInfo.isStartable(containsSkuId(skuIds))

  init {
    // stateIn with Eagerly only keeps this collection running; the lambda works through its side
    // effects on skuDetails and purchaseStatusFlow.
    dataSource.skuDetailsState.combine(dataSource.ownedSkusState) { skuDetailMap, purchases ->
      skuDetails = skuDetailMap?.get(resolveSkuId())
      purchaseStatusFlow.value = TourPurchaseStatus(
          isSkuPurchased(purchases?.toList()),
          skuDetails?.price
      )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    purchaseStatusFlow.combine(isTourLocked.observeLocked(tourId)) { purchaseStatus, locked ->
      purchaseStatus?.let {
        tourStatusFlow.value = TourStatus(purchaseStatus, locked)
      }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
  }

  fun release() {
  }
  fun unlockTour() =
          viewModelScope.launch {
            unlockGeofencingTour.unlock(tourId)
          }
}
