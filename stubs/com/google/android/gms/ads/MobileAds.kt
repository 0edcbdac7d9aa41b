// Stand-in for AdMob (not served here): plain, only the members this app calls.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Does nothing here, while AdMob starts initializing its SDK.
     */
    fun initialize(context: Context) {}

    fun setRequestConfiguration(c: RequestConfiguration) {}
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
