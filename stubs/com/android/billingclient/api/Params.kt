// Stand-in for Play Billing 3.x (not served here): the parameter classes this app builds. Each is
// its own builder: newBuilder() gives an empty one, the setters fill it and build() hands it on.
package com.android.billingclient.api

class SkuDetailsParams private constructor() {
    var skusList: List<String> = emptyList()
        private set
    var skuType: String = ""
        private set

    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList.toList() }
    fun setType(type: String) = apply { skuType = type }
    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = SkuDetailsParams()
    }
}

class BillingFlowParams private constructor() {
    var skuDetails: SkuDetails? = null
        private set

    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = BillingFlowParams()
    }
}

class ConsumeParams private constructor() {
    var purchaseToken: String = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = ConsumeParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    var purchaseToken: String = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object {
        @JvmStatic
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}
