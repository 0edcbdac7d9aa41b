// Stand-in for Play Billing 3.x (not served here): plain, only the members this app calls.
// It never charges: a launched purchase flow always ends unpaid (USER_CANCELED). Products and
// purchases come only from BillingStore, which only a test fills. Every listener is answered on
// the main looper (posted), as the real client answers on the main thread; queryPurchases and
// launchBillingFlow return their result directly.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isReady: Boolean = false
        private set

    /** Connects at once; the OK answer is posted to the main looper. */
    fun startConnection(listener: BillingClientStateListener) {
        // Setup always succeeds here and onBillingServiceDisconnected is never called, while Play
        // Billing binds to the Play Store service and can fail or lose it.
        isReady = true
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val result = if (!isReady) {
            disconnected() to null
        } else if (params.skuType.isBlank()) {
            BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU type must be set") to null
        } else {
            val found = synchronized(BillingStore) {
                params.skusList.distinct().mapNotNull { BillingStore.products[it] }
                    .filter { it.type == params.skuType }
            }
            BillingResult(BillingResponseCode.OK, "") to found.toMutableList()
        }
        post { listener.onSkuDetailsResponse(result.first, result.second) }
    }

    /**
     * Returns OK when the flow was launched; the flow itself then ends unpaid: the
     * PurchasesUpdatedListener gets USER_CANCELED and a null list (posted). A product the store
     * does not hold gives ITEM_UNAVAILABLE and no flow.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return disconnected()
        val sku = params.skuDetails?.sku
            ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set")
        val held = synchronized(BillingStore) { BillingStore.products.containsKey(sku) }
        if (!held) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item $sku is not available")
        post {
            purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult(BillingResponseCode.USER_CANCELED, "Purchase of $sku was not paid: this billing stand-in never charges"),
                null
            )
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    /** The purchases in the store of this type (see BillingStore for how a purchase's type is known). */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!isReady) return Purchase.PurchasesResult(disconnected(), null)
        val owned = synchronized(BillingStore) {
            BillingStore.purchases.values.filter { BillingStore.typeOf(it) == skuType }
        }
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK, ""), owned.toMutableList())
    }

    /** An owned token is removed from the store (OK); any other gives ITEM_NOT_OWNED. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val token = params.purchaseToken
        val result = when {
            !isReady -> disconnected()
            synchronized(BillingStore) { BillingStore.purchases.remove(token) } != null ->
                BillingResult(BillingResponseCode.OK, "")
            else -> notOwned(token)
        }
        post { listener.onConsumeResponse(result, token) }
    }

    /** An owned token becomes acknowledged (OK); any other gives ITEM_NOT_OWNED. */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val token = params.purchaseToken
        val purchase = synchronized(BillingStore) { BillingStore.purchases[token] }
        val result = when {
            !isReady -> disconnected()
            purchase != null -> {
                purchase.isAcknowledged = true
                BillingResult(BillingResponseCode.OK, "")
            }
            else -> notOwned(token)
        }
        post { listener.onAcknowledgePurchaseResponse(result) }
    }

    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    private fun disconnected() =
        BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected")

    private fun notOwned(token: String) =
        BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has the token $token")

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        // Does nothing here, and build() does not require it, while Play Billing's build() throws
        // when pending purchases were not enabled.
        fun enablePendingPurchases(): Builder = this
        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): BillingClient =
            BillingClient(requireNotNull(listener) { "A PurchasesUpdatedListener must be set" })
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
