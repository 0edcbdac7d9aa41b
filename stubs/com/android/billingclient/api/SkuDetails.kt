// Stand-in for Play Billing 3.x (not served here): plain, only the members this app calls.
package com.android.billingclient.api

import org.json.JSONObject

/** A product, described by its JSON; sku and type come from the keys "productId" and "type". */
class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val type: String = json.optString("type")

    override fun toString(): String = "SkuDetails: $originalJson"
}
