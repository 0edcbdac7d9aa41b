/*
 * Bridges web code running in MyWebView to Google services: Firebase Analytics, Play in-app
 * review, AdMob rewarded ads, the FCM token, Play Billing through MyBilling, and Google sign-in
 * and Drive through MyGoogleDrive. Page script calls the @JavascriptInterface methods. Most
 * asynchronous ones take a requestId and answer later through callback(name, payload, requestId),
 * so the script can match each reply to its request. The rest return their result directly.
 * Rewarded ads are shared state in rewardedAds: loadRewardedAd must succeed for a unit before
 * showRewardedAd can play it.
 */
package com.alvotec.bt

import android.util.Log
import android.webkit.JavascriptInterface
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity, webView and appUrl go to Native, and the Drive and billing helpers are kept for
 * delegation.
 */
class GoogleNative(
    activity: MainActivity,
    webView: MyWebView,
    appUrl: String,
    private val myGoogleDrive: MyGoogleDrive,
    private val billing: MyBilling,
) : Native(activity, webView, appUrl) {
    /**
     * logEvent, setProperty and setUserId all use this one analytics instance.
     */
    private val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
    /**
     * Holds at most one loaded ad per ad unit id. An entry is added on load success and removed on
     * load failure, dismissal or show failure, so each loaded ad is shown at most once.
     */
    val rewardedAds = HashMap<String, RewardedAd>()
    /**
     * Kept as MainActivity so signInToGoogle can reach driveSignInLauncher.
     */
    private val mainActivity: MainActivity = activity

    companion object {
        @JvmField
        val TAG: String? = GoogleNative::class.qualifiedName
    }

    @JavascriptInterface
    override fun logEvent(json: String) {
        // Interface methods are called on a WebView background thread, so the analytics work is
        // posted to the UI thread.
        activity.runOnUiThread {
            try {
                // Expects input like {"eventName":"level_up","params":{"level":3}}. A missing key
                // makes getString or getJSONObject throw, which the catch below reports.
                val obj = JSONObject(json)
                val eventName = obj.getString("eventName")
                val params = obj.getJSONObject("params")
                val bundle = toBundle(params)
                Log.d(TAG, "send event, $eventName, $params, $bundle")
                firebaseAnalytics.logEvent(eventName, bundle)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    @JavascriptInterface
    override fun setProperty(key: String, value: String) {
        activity.runOnUiThread {
            try {
                Log.d(TAG, "send user property, $key, $value")
                firebaseAnalytics.setUserProperty(key, value)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    @JavascriptInterface
    override fun setUserId(userId: String) {
        activity.runOnUiThread {
            try {
                firebaseAnalytics.setUserId(userId)
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    @JavascriptInterface
    override fun requestReview(isFake: Boolean, requestId: Long) {
        // With isFake set, FakeReviewManager runs the flow without showing the real review dialog,
        // for testing.
        val manager: ReviewManager = if (isFake) {
            FakeReviewManager(activity.applicationContext)
        } else {
            ReviewManagerFactory.create(activity.applicationContext)
        }

        val requestFlow = manager.requestReviewFlow()
        // Success and failure both answer with a null payload, so the script learns only that the
        // flow ended, not what the user did.
        requestFlow.addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val info = request.result
                val flow = manager.launchReviewFlow(activity, info)
                flow.addOnCompleteListener {                    //OK or キャンセル
                    callback("requestReview", null, requestId)
                }
            } else {
                callback("requestReview", null, requestId)
            }
        }
    }

    @JavascriptInterface
    override fun isRewardedAdLoaded(adUnitId: String): Boolean {
        // Answers synchronously: true only between a successful load and the ad's dismissal or
        // show failure.
        return rewardedAds[adUnitId] != null
    }


    @JavascriptInterface
    override fun loadRewardedAd(adUnitId: String, requestId: Long) {
        activity.runOnUiThread {
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(activity, adUnitId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // A second successful load for the same unit replaces the earlier unshown ad.
                    rewardedAds[adUnitId] = ad
                    callback("loadRewardedAd", null, requestId)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAds.remove(adUnitId)
                    // The error message is the payload; success sends null, so the script treats a
                    // null payload as loaded.
                    callback("loadRewardedAd", error.message, requestId)
                }
            })
        }
    }

    @JavascriptInterface
    override fun showRewardedAd(adUnitId: String, requestId: Long) {
        activity.runOnUiThread {
            val ad = rewardedAds[adUnitId]
            // The reply starts as {"isRewarded":false}. Putting null for "error" removes that key,
            // so "error" appears only after a show failure.
            val json = JSONObject()
            json.put("isRewarded", false)
            json.put("error", null)
            // With no loaded ad, the script is answered at once with isRewarded false and no
            // error.
            if (ad == null) {
                callback("showRewardedAd", json.toString(), requestId)
            } else {
                // The content callback is set before show so that dismissal and show failure are
                // both caught.
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // The ad is dropped so the script must load again before the next show.
                        rewardedAds.remove(adUnitId)
                        callback("showRewardedAd", json.toString(), requestId)
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        rewardedAds.remove(adUnitId)
                        json.put("error", error.message)
                        callback("showRewardedAd", json.toString(), requestId)
                    }
                }
                // The reward listener mutates the same json that dismissal later serializes. If
                // the user earns the reward, dismissal sends {"isRewarded":true}; closing early
                // leaves it false.
                ad.show(activity) {
                    Log.d(TAG, "広告のリワードが承認されました: $adUnitId")
                    json.put("isRewarded", true)
                }
            }
        }
    }

    @JavascriptInterface
    override fun getFcmToken(requestId: Long) {
        // The try covers only getting the instance and adding the listener, not code run later
        // inside the listener.
        try {
            // A failed fetch is logged and answered with a null token.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    callback("getFcmToken", null, requestId)
                    return@addOnCompleteListener
                }
                val token = task.result
                Log.d(TAG, token!!)
                callback("getFcmToken", token, requestId)
            }
        } catch (e: Throwable) {
            reportError(e)
        }

    }

    @JavascriptInterface
    override fun loadProducts(paramsJson: String, requestId: Long) {
        try {
            // paramsJson is a JSON array of product id strings. For example,
            // ["coin_100","coin_500"] becomes a list of two ids.
            val skuList = JSONArray(paramsJson).let { jsonArray ->
                (0 until jsonArray.length()).map { jsonArray.getString(it) }
            }
            // Replies with {"billingResult":{"code","message"},"skuDetailsList":[...]}; a null
            // details list becomes an empty array.
            billing.loadProducts(skuList) { billingResult, skuDetailsList ->
                val billingResultJson = JSONObject().apply {
                    put("code", billingResult.responseCode)
                    put("message", billingResult.debugMessage)
                }
                val skuDetailsListJson = JSONArray().apply {
                    // Each entry is reparsed from originalJson, so the script receives the raw
                    // product fields.
                    skuDetailsList?.forEach { skuDetails ->
                        put(JSONObject(skuDetails.originalJson))
                    }
                }
                val jsonData = JSONObject().apply {
                    put("billingResult", billingResultJson)
                    put("skuDetailsList", skuDetailsListJson)
                }
                callback("loadProducts", jsonData.toString(), requestId)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    override fun purchase(sku: String) {
        try {
            // Takes no requestId and returns nothing to the script from here.
            billing.purchase(sku, activity)
        } catch (e: Throwable) {
            reportError(e)
        }
    }


    @JavascriptInterface
    override fun consume(purchaseToken: String, requestId: Long) {
        try {
            // The purchase token given to this callback is echoed back so the script can tell
            // which consume finished.
            billing.consume(purchaseToken) { billingResult, _purchaseToken ->
                val billingResultJson = JSONObject().apply {
                    put("code", billingResult.responseCode)
                    put("message", billingResult.debugMessage)
                }
                val obj = JSONObject().apply {
                    put("billingResult", billingResultJson)
                    put("purchaseToken", _purchaseToken)
                }
                callback("consume", obj.toString(), requestId)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    override fun acknowledge(purchaseToken: String, requestId: Long) {
        try {
            // Only the billing result is sent back; acknowledge has no token in its reply.
            billing.acknowledge(purchaseToken) { billingResult ->
                val billingResultJson = JSONObject().apply {
                    put("code", billingResult.responseCode)
                    put("message", billingResult.debugMessage)
                }
                val obj = JSONObject().apply {
                    put("billingResult", billingResultJson)
                }
                callback("acknowledge", obj.toString(), requestId)
            }
        } catch (e: Throwable) {
            reportError(e)
        }
    }

    @JavascriptInterface
    override fun queryPurchases(skuType: String): String {
        try {
            // Runs synchronously and returns the JSON string straight to the script.
            val result = billing.queryPurchases(skuType)
            val billingResult = result.billingResult
            val purchasesList = result.purchasesList
            val billingResultJson = JSONObject().apply {
                put("code", billingResult.responseCode)
                put("message", billingResult.debugMessage)
            }
            val purchasesListJson = JSONArray().apply {
                purchasesList?.forEach { purchase ->
                    put(JSONObject(purchase.originalJson))
                }
            }
            val jsonData = JSONObject().apply {
                put("billingResult", billingResultJson)
                put("purchasesList", purchasesListJson)
            }
            return jsonData.toString()
        } catch (e: Throwable) {
            reportError(e)
        }
        // Reached only after an exception, so the script must handle an object with no
        // billingResult.
        return "{}"
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    override fun silentSignInToGoogle(requestId: Long) {
        // Whatever string MyGoogleDrive produces is forwarded unchanged as the payload, after
        // posting to the UI thread.
        myGoogleDrive.silentSignInToGoogle(activity) {
            activity.runOnUiThread {
                callback("silentSignInToGoogle", it, requestId)
            }
        }
    }

    @JavascriptInterface
    override fun signInToGoogle() {
        val signInOptions = myGoogleDrive.getGoogleSignInOptions()
        // The client is stored on myGoogleDrive before launching, so later sign-in handling there
        // can use it. The result arrives through MainActivity's launcher, so there is no requestId
        // here.
        myGoogleDrive.googleSignInClient = GoogleSignIn.getClient(activity, signInOptions)
        mainActivity.driveSignInLauncher.launch(myGoogleDrive.googleSignInClient.signInIntent)
    }

    @JavascriptInterface
    override fun signOutFromGoogle(requestId: Long) {
        // Signs out with the default games sign-in options, not those from getGoogleSignInOptions.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
            .addOnSuccessListener {
                Log.d(TAG, "Google からログアウトしました");
                activity.runOnUiThread {
                    // Success uses the callback form without a payload; failure sends the
                    // exception message.
                    callback("signOutFromGoogle", requestId)
                }
            }
            .addOnFailureListener {
                Log.d(TAG, "Google からのログアウトに失敗しました");
                activity.runOnUiThread {
                    callback("signOutFromGoogle", it.message, requestId)
                }
            }
    }

    @JavascriptInterface
    override fun getGoogleDriveFiles(pattern: String?, requestId: Long) {
        // A null pattern is passed through to MyGoogleDrive as is.
        myGoogleDrive.getGoogleDriveFilesResult(pattern) {
            activity.runOnUiThread {
                callback("getGoogleDriveFiles", it, requestId)
            }
        }
    }

    @JavascriptInterface
    override fun createFileInGoogleDrive(path: String, dataJson: String, requestId: Long) {
        myGoogleDrive.createFileInGoogleDrive(activity, path, dataJson) {
            activity.runOnUiThread {
                callback("createFileInGoogleDrive", it, requestId)
            }
        }
    }

    @JavascriptInterface
    override fun getGoogleDriveFileId(path: String, requestId: Long) {
        myGoogleDrive.getGoogleDriveFileIdResult(path) {
            activity.runOnUiThread {
                callback("getGoogleDriveFileId", it, requestId)
            }
        }
    }

    @JavascriptInterface
    override fun getGoogleDriveFile(path: String, requestId: Long) {
        myGoogleDrive.getGoogleDriveFileResult(path) {
            activity.runOnUiThread {
                callback("getGoogleDriveFile", it, requestId)
            }
        }
    }

    @JavascriptInterface
    override fun getAdPlatform(): String {
        // Fixed answers tell the script to use AdMob ads, native in-app purchases and Drive
        // support on this platform.
        return "admob"
    }

    @JavascriptInterface
    override fun getIAPPlatform(): String {
        return "native"
    }

    @JavascriptInterface
    override fun isGoogleDriveEnabled(): Boolean {
        return true
    }
}
