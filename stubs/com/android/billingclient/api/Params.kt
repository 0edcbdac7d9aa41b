// Stand-in for Play Billing 3.x (not served here): the parameter classes this app builds.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String = ""

        fun setSkusList(skusList: List<String>): Builder = apply { skus = skusList.toList() }
        fun setType(type: String): Builder = apply { this.type = type }
        fun build(): SkuDetailsParams = SkuDetailsParams(skus, type)
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }
        fun build(): BillingFlowParams = BillingFlowParams(skuDetails)
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var token: String = ""

        fun setPurchaseToken(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun build(): ConsumeParams = ConsumeParams(token)
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var token: String = ""

        fun setPurchaseToken(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(token)
    }
}
