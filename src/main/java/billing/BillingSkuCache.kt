package billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import state.StateHolders
import state.emitValue

/**
 * Object to handle sku details and ownership globally
 */
object BillingSkuCache {

    /**
     * Cached skus
     */
    val skuDetailsState = StateHolders.create<Map<String, SkuDetails>?>(null)

    /**
     * Owned skus
     */
    val ownedSkusState = StateHolders.create<Set<String>?>(null)

    /**
     * Adds owned SKU purchases to store.
     */
    fun addOwnedSkus(purchases: List<Purchase>) {
        // Merges onto the current set, treating a null state as empty. Only PURCHASED purchases
        // contribute, so pending ones never mark a sku as owned.
        ownedSkusState.emitValue(ownedSkusState.value.orEmpty() + buildList {
            purchases.filter(::isPurchased).forEach { addAll(it.skus) }
        })
    }

    /**
     * Whether the sku is already purchased.
     */
    fun isOwned(sku: String): Boolean =
        ownedSkusState.value?.contains(sku) ?: false

    /**
     * Sets owned SKU purchases to store.
     */
    fun setOwnedSkus(purchases: List<Purchase>) {
        // Replaces the whole set, so skus absent from purchases stop counting as owned.
        ownedSkusState.emitValue(buildList {
            purchases.filter(::isPurchased).forEach { addAll(it.skus) }
        }.toSet())
    }

    /**
     * Whether the purchase has been completed (not pending).
     */
    private fun isPurchased(purchase: Purchase): Boolean =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
}
