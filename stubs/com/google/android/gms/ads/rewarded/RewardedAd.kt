// Stand-in for AdMob rewarded ads (not served here): plain, only the members this app calls.
// load answers on the main looper, as an ad SDK answers asynchronously; show answers at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardItem(val type: String, val amount: Int)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(item: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

/** A loaded test ad for one ad unit. It can be shown once; a second show fails. */
class RewardedAd private constructor(private val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    /** Grants the reward (the listener), then dismisses the ad. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        val callback = fullScreenContentCallback
        if (shown) {
            callback?.onAdFailedToShowFullScreenContent(
                AdError(ERROR_CODE_AD_REUSED, "The rewarded ad for $adUnitId has already been shown")
            )
            return
        }
        shown = true
        listener.onUserEarnedReward(RewardItem("reward", 1))
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        private const val ERROR_CODE_INVALID_REQUEST = 1
        private const val ERROR_CODE_AD_REUSED = 1

        /** A non-blank ad unit id loads a new ad; a blank one fails. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(
                        LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is blank")
                    )
                } else {
                    callback.onAdLoaded(RewardedAd(adUnitId))
                }
            }
        }
    }
}
