// Stand-in for Play Billing 3.x (not served here): the store the stand-in client reads. It never
// charges anyone.
package com.android.billingclient.api

/**
 * Test hook. The store holds no products and no purchases; only a test's own call may add to it,
 * e.g. `BillingStore.products["coin_100"] = SkuDetails("""{"productId":"coin_100","type":"inapp"}""")`
 * and `BillingStore.purchases["token1"] = Purchase("""{"productId":"coin_100","purchaseToken":"token1",...}""", "sig")`.
 * products is keyed by sku, purchases by purchase token. A purchase's type is that of the product
 * with its sku, or "inapp" when the store has no such product.
 */
object BillingStore {
    val products = mutableMapOf<String, SkuDetails>()
    val purchases = mutableMapOf<String, Purchase>()

    internal fun typeOf(purchase: Purchase): String =
        products[purchase.sku]?.type ?: BillingClient.SkuType.INAPP
}
