// Stand-in for Play Billing 3.x (not served here): plain, only the members this app calls.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * A purchase, described by its JSON (keys orderId, packageName, productId, purchaseTime,
 * purchaseState, purchaseToken, acknowledged). originalJson stays the text it was made from;
 * acknowledgePurchase changes isAcknowledged only.
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.optString("orderId")
    val packageName: String = json.optString("packageName")
    val sku: String = json.optString("productId")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)
    val purchaseToken: String = json.optString("purchaseToken")

    @Volatile
    var isAcknowledged: Boolean = json.optBoolean("acknowledged", false)
        internal set

    override fun toString(): String = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?)
}
