/*
 * Wraps a Play Billing client in a single shared instance that connects as soon as it is built and
 * publishes in-app purchase state through BillingSkuCache. When setup succeeds it loads owned
 * purchases, acknowledges completed ones that are not yet acknowledged, and replays sku detail
 * requests that were queued in pendingSkus. Purchases made through launchPurchaseFlow come back
 * later in onPurchasesUpdated, which acknowledges them and adds their skus to the owned set.
 * Acknowledgement results are only logged.
 */
package billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.quadatec.futurehistory.FutureHistoryApplication
import app.logging.Logs
import state.emitValue

/**
 * In-App Billing manager
 */
class BillingManager private constructor(
    application: FutureHistoryApplication,
    private val skuCache: BillingSkuCache = BillingSkuCache
) : PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Holds skus requested before the client was ready. The list is drained only by a successful
     * setup.
     */
    private val pendingSkus = mutableListOf<String>()

    /**
     * The billing client
     */
    private val billingClient: BillingClient = BillingClient
        .newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryOwnedPurchases()
                    // toList() passes a copy, so the clear on the next line cannot empty the list
                    // being queried. The client is ready by now, so every queued sku goes out in
                    // one request.
                    if (pendingSkus.isNotEmpty()) querySkuDetails(pendingSkus.toList())
                    pendingSkus.clear()
                }
            }

            // Disconnects are ignored, so calls made while the client is not ready keep queueing
            // their skus.
            override fun onBillingServiceDisconnected() = Unit
        })
    }

    /**
     * Stores the skus the user owns and acknowledges their purchases.
     */
    private fun queryOwnedPurchases() {
        // On OK, the purchases are acknowledged first, then the whole owned set is replaced; the
        // cache drops pending purchases. Any other response code leaves the cache as it was.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                acknowledgePurchases(purchases)
                skuCache.setOwnedSkus(purchases)
            }
        }
    }

    /**
     * Stores the details of the in-app skus; skus asked for before the connection wait for it.
     */
    fun querySkuDetails(skus: List<String>) {
        // Skus are appended as given, so duplicates are kept. For example, calls with [a] and then
        // [a, b] before connecting produce one later query for [a, a, b].
        if (!billingClient.isReady) {
            pendingSkus += skus
            return
        }
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Each result replaces the whole map rather than merging into it. For example,
                // querying [c] after [a, b] leaves only c's details, and null details emit an
                // empty map.
                skuCache.skuDetailsState.emitValue(details.orEmpty().associateBy { it.sku })
            }
        }
    }

    /**
     * Acknowledges purchase, if not acknowledged yet.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        // Pending purchases are skipped. The result is delivered to onAcknowledgePurchaseResponse
        // through this listener.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            , this)
        }
    }

    /**
     * Acknowledges purchases.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>?) {
        // A null list does nothing.
        purchases?.forEach { purchase ->
            acknowledgePurchase(purchase)
        }
    }

    /**
     * Acknowledges updated purchases and stores their skus; on failure clears the owned skus.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // On success the skus are merged into the existing owned set. Any other code, including a
        // user cancel, clears the owned set to empty.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            acknowledgePurchases(purchases)
            purchases?.let {
                skuCache.addOwnedSkus(it)
            }
        } else {
            Logs.log("onPurchasesUpdated failed: ${result.responseCode}, ${result.debugMessage}")
            skuCache.setOwnedSkus(emptyList())
        }
    }


    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        Logs.log("onAcknowledgePurchaseResponse: $result")
    }


    /**
     * Initiates launching the billing flow.
     *
     * @param activity the activity to launch the flow from
     * @param skuDetails the details of the product to purchase
     */
    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails): Int {
        // The return value is only the launch result code. Whether the purchase went through
        // arrives later in onPurchasesUpdated.
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        val responseCode = billingClient.launchBillingFlow(activity, flowParams)
        return responseCode.responseCode
    }

    companion object BillingManagerFactory {
        @Volatile
        private var instance: BillingManager? = null

        fun getInstance(application: FutureHistoryApplication): BillingManager =
            instance ?: synchronized(this) {
                instance ?: BillingManager(application).also { instance = it }
            }
    }
}
