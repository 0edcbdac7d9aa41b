/*
 * Wraps one Play Billing client for in-app products. getInstance creates it once per process and
 * connects at once, loadProducts caches the product details that purchase later looks up, and
 * consume, acknowledge and queryPurchases hand the library's results straight back. Purchase
 * updates go to the listener passed at first creation, not through this class. Setup and every
 * operation reconnect when the library reports SERVICE_DISCONNECTED, but none of them retries the
 * failed call.
 */
package com.alvotec.bt

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class MyBilling private constructor(application: Application, purchaseListener: PurchasesUpdatedListener) : BillingClientStateListener {
    private val billingClient: BillingClient
    /**
     * Filled only by loadProducts; purchase reads it only after checking isLoaded, so it is never
     * read uninitialized.
     */
    private lateinit var skuDetailsList: List<SkuDetails>
    private var isLoaded = false

    companion object {
        val TAG = MyBilling::class.qualifiedName

        /**
         * The instance keeps only a client built from the Application context, which lives as long
         * as the process.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: MyBilling? = null
        /**
         * Later calls return the existing instance and ignore their arguments, so a listener
         * passed after the first call is never used.
         */
        fun getInstance(application: Application, purchaseListener: PurchasesUpdatedListener): MyBilling {
            return instance ?: synchronized(this) {
                instance ?: MyBilling(application, purchaseListener).also { instance = it }
            }
        }
    }

    init {
        billingClient = BillingClient
            .newBuilder(application)
            .enablePendingPurchases()
            .setListener(purchaseListener)
            .build()
        // Connecting starts during construction, so callers can reach the other methods before
        // setup has finished.
        billingClient.startConnection(this)
    }

    // BillingClientStateListener interfaces
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any code other than OK or SERVICE_DISCONNECTED is ignored and leaves the client
        // unconnected.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Connected to Billing service")
        }
        if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.d(TAG, "Billing Service に再接続します")
            billingClient.startConnection(this)
        }
    }
    override fun onBillingServiceDisconnected() {
        // Reconnects only if the client is not already ready, so a connection that has been
        // restored is left alone.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
        }
    }

    fun loadProducts(skuList: List<String>, listener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder()
        // Queries only one-time in-app products, so subscription IDs in skuList are not returned.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Log.d(TAG, "Billing Service に再接続します")
                billingClient.startConnection(this)
            }
            // A null list leaves the previous cache and isLoaded unchanged; an empty list replaces
            // the cache, after which purchase returns 100 for every ID.
            if (skuDetailsList != null) {
                this.skuDetailsList = skuDetailsList
                this.isLoaded = true
            }
            Log.d(TAG, "querySkuDetailsAsync: ${billingResult.responseCode}, $skuDetailsList")
            // The listener is always called, including on errors, with the library's list as is.
            listener.onSkuDetailsResponse(billingResult, skuDetailsList)
        }
    }

    /**
     * Returns 100 when no products are loaded or the ID is not in the cache, and otherwise the
     * library's response code.
     */
    fun purchase(sku: String, activity: Activity): Int {
        if (!isLoaded) {
            return 100
        }

        val skuDetail = skuDetailsList.find { it.sku == sku } ?: return 100
        val flowParam = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetail)
            .build()
        // This code only says whether the purchase screen opened; the purchase outcome arrives
        // later through the listener given to getInstance.
        val result = billingClient.launchBillingFlow(activity, flowParam)
        Log.d(TAG, "launchBillingFlow: ${result.responseCode}")

        if (result.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.d(TAG, "Billing Service に再接続します")
            billingClient.startConnection(this)
        }

        return result.responseCode
    }

    fun consume(purchaseToken: String, listener: ConsumeResponseListener) {
        val params = ConsumeParams.newBuilder()
        params.setPurchaseToken(purchaseToken)
        // The caller's listener always gets the result, and when it is SERVICE_DISCONNECTED the
        // consume has to be repeated by the caller after reconnecting.
        billingClient.consumeAsync(params.build()) { billingResult, token ->
            Log.d(TAG, "consumeAsync: ${billingResult.responseCode}, $token")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Log.d(TAG, "Billing Service に再接続します")
                billingClient.startConnection(this)
            }
            listener.onConsumeResponse(billingResult, token)
        }
    }

    fun acknowledge(purchaseToken: String, listener: AcknowledgePurchaseResponseListener) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // As with consume, a disconnected result is passed on unchanged while the reconnection
        // starts in the background.
        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Log.d(TAG, "Billing Service に再接続します")
                billingClient.startConnection(this)
            }
            listener.onAcknowledgePurchaseResponse(billingResult)
        }
    }

    /**
     * Synchronous: the result is returned as is, so a caller seeing SERVICE_DISCONNECTED must call
     * again after the reconnection started here completes.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        val result = billingClient.queryPurchases(skuType)
        val billingResult = result.billingResult
        val purchaseList = result.purchasesList

        Log.d(TAG, "queryPurchases: code(${billingResult.responseCode}), $purchaseList")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.d(TAG, "Billing Service に再接続します")
            billingClient.startConnection(this)
        }

        return result
    }
}
