// Stand-in for AdMob (not served here): plain, only the members this app calls.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String) {
    override fun toString(): String = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
