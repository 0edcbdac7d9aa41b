/*
 * Passes Play Billing purchase updates to a WebView page. onPurchasesUpdated serializes the
 * billing result and each purchase into one JSON object and hands it to callback. callback calls
 * the page's window.nativeListener through a javascript: URL. convertToBase64 encodes the payload
 * first, so quotes or newlines in the JSON cannot end the JavaScript string literal. If building
 * the payload throws, the page gets the error under the name report instead.
 */
package com.alvotec.bt

import android.util.Base64
import android.util.Log
import android.webkit.WebView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.json.JSONArray
import org.json.JSONObject

class WebViewBillingClientListener(private val webView: WebView): PurchasesUpdatedListener {
  companion object {
    val TAG = WebViewBillingClientListener::class.qualifiedName
  }

  /**
   * requestId lets the page match replies to its requests; updates pushed from onPurchasesUpdated
   * always use 0.
   */
  fun callback(name: String, params: String?, requestId: Long) {
    if (params == null) {
      // A null params reaches the page as a JavaScript null, not as a string.
      webView.loadUrl("javascript:window.nativeListener('$name', null, $requestId)")
    } else {
      webView.loadUrl("javascript:window.nativeListener('$name', '${convertToBase64(params)}', $requestId)")
    }
  }

  fun convertToBase64(content: String?): String {
    // Base64.DEFAULT inserts line breaks into long output; removing them keeps the encoded text on
    // one line inside the URL.
    return Base64.encodeToString(content?.toByteArray(Charsets.UTF_8), Base64.DEFAULT).replace("\n", "")
  }

  override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {
    try {
      val billingResultJson = JSONObject()
      billingResultJson.put("code", billingResult.responseCode)
      billingResultJson.put("message", billingResult.debugMessage)

      val purchasesJson = JSONArray()
      // A null purchase list still yields an empty array, so the page always gets a purchaseList
      // field.
      purchaseList?.forEach { purchase ->
        val purchaseJson = JSONObject()
        purchaseJson.put("isAcknowledged", purchase.isAcknowledged)
        purchaseJson.put("orderId", purchase.orderId)
        purchaseJson.put("packageName", purchase.packageName)
        purchaseJson.put("sku", purchase.sku)
        purchaseJson.put("purchaseState", purchase.purchaseState)
        purchaseJson.put("purchaseTime", purchase.purchaseTime)
        purchaseJson.put("purchaseToken", purchase.purchaseToken)
        purchaseJson.put("signature", purchase.signature)
        purchaseJson.put("originalJson", purchase.originalJson.replace("\"", "\\\""))
        purchasesJson.put(purchaseJson)
      }
      Log.d(TAG, "onPurchasesUpdated: result($billingResultJson), $purchasesJson")

      val json = JSONObject()
      json.put("billingResult", billingResultJson)
      json.put("purchaseList", purchasesJson)
      callback("onPurchasesUpdated", json.toString(), 0)
    } catch (e: Throwable) {
      val json = JSONObject()
      json.put("message", e.message)
      json.put("stackTrace", e.stackTrace)
      callback("report", json.toString(), 0)
    }
  }
}
