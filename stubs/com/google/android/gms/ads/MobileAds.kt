// Stand-in for AdMob (not served here): plain, only the members this app calls.
package com.google.android.gms.ads

import android.content.Context

/** Keeps whether it was initialized and the last request configuration it was given. */
object MobileAds {
    @Volatile
    var isInitialized = false
        private set

    @Volatile
    var requestConfiguration: RequestConfiguration = RequestConfiguration.Builder().build()
        private set

    fun initialize(context: Context) {
        isInitialized = true
    }

    fun setRequestConfiguration(c: RequestConfiguration) {
        requestConfiguration = c
    }
}

class RequestConfiguration private constructor() {
    class Builder {
        fun build(): RequestConfiguration = RequestConfiguration()
    }
}

class AdRequest private constructor() {
    /** Always true: this stand-in serves nothing but test ads, so every device is a test device. */
    fun isTestDevice(context: Context): Boolean = true

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
