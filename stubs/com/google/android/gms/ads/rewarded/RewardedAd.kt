// Stand-in for AdMob rewarded ads (not served here): plain, only the members this app calls.
// load answers on the main looper, as an ad SDK answers asynchronously; show answers at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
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

/** A loaded test ad. */
class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** Grants the reward (the listener), then dismisses the ad. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // A fixed reward is granted at once with nothing displayed, while AdMob rewards only after
        // the user watches the ad.
        listener.onUserEarnedReward(RewardItem("reward", 1))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        private const val ERROR_CODE_INVALID_REQUEST = 1

        /** A non-blank ad unit id loads a new ad; a blank one fails. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(
                        LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is blank")
                    )
                } else {
                    callback.onAdLoaded(RewardedAd())
                }
            }
        }
    }
}
