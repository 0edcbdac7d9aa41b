/*
 * Checks the bridge's rewarded ads, billing, Google sign-in, review and analytics calls. Each test
 * calls a method on native and reads the reply with answer(), a pair of the answering method's
 * name and its JSON text. json parses that text, and code also checks the name and returns
 * billingResult.code. The billing test fills BillingStore itself, because the store starts empty.
 * It also clears MyBilling's singleton and rebuilds the activity first, so that purchase updates
 * reach the current WebView.
 */
package com.alvotec.bt

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GoogleServicesTest : BridgeTest() {
    private fun json() = JSONObject(answer().second)
    /**
     * Fails when the reply comes from another method, then returns the billing response code, e.g.
     * 0 for OK or 8 for ITEM_NOT_OWNED.
     */
    private fun code(name: String) = answer().let {
        assertEquals(name, it.first)
        JSONObject(it.second).getJSONObject("billingResult").getInt("code")
    }

    @Test
    fun rewardedAdIsLoadedShownOnceAndAFailedLoadAnswersItsMessage() {
        native.loadRewardedAd("unit", 1)
        // A successful load answers the text null.
        assertEquals("loadRewardedAd" to "null", answer())
        assertTrue(native.isRewardedAdLoaded("unit"))
        native.showRewardedAd("unit", 2)
        assertEquals("showRewardedAd" to """{"isRewarded":true}""", answer())
        // Showing uses the ad up: it is no longer loaded, so the next show answers isRewarded
        // false.
        assertFalse(native.isRewardedAdLoaded("unit"))
        native.showRewardedAd("unit", 3)
        assertEquals("showRewardedAd" to """{"isRewarded":false}""", answer())
        native.loadRewardedAd("", 4)
        // For a failed load the reply is the load error's message as plain text, not JSON.
        assertEquals("loadRewardedAd" to "Invalid request: the ad unit id is blank", answer())
    }

    @Test
    fun billingAnswersHeldProductsPurchasesUnpaidAndWorksOnOwnedTokensOnly() {
        // MyBilling keeps the first activity's listener: start afresh so purchases answer this WebView.
        MyBilling::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        BillingStore.purchases.clear()
        BillingStore.products["coin"] = SkuDetails("""{"productId":"coin","type":"inapp"}""")
        native.loadProducts("""["coin","gem"]""", 1)
        // gem is not in the store, so only coin's details come back.
        assertEquals("""[{"productId":"coin","type":"inapp"}]""", json().getJSONArray("skuDetailsList").toString())
        native.purchase("coin")
        // The purchase adds nothing to BillingStore.purchases; the owned purchase below is put
        // there by hand.
        assertEquals(1, code("onPurchasesUpdated")) // USER_CANCELED: nothing is paid
        // No type is given for this purchase; it counts as inapp because coin's product is inapp.
        BillingStore.purchases["t"] = Purchase("""{"productId":"coin","purchaseToken":"t"}""", "sig")
        val owned = JSONObject(native.queryPurchases("inapp")).getJSONArray("purchasesList")
        assertEquals("t", owned.getJSONObject(0).getString("purchaseToken"))
        native.acknowledge("t", 2)
        assertEquals(0, code("acknowledge"))
        native.consume("t", 3)
        assertEquals(0, code("consume"))
        native.consume("t", 4)
        // The first consume removed t from the store, so consuming it again answers 8.
        assertEquals(8, code("consume")) // ITEM_NOT_OWNED
    }

    private fun pick(result: Int, data: Intent?) = shadowOf(activity).run {
        // Answers the activity the app started for a result, the sign-in picker, with the given
        // code and data.
        receiveResult(nextStartedActivityForResult.intent, result, data)
    }

    @Test
    fun signInThroughThePickerThenSilentlyUntilSignedOut() {
        native.signInToGoogle()
        pick(RESULT_CANCELED, null)
        // A cancelled picker answers an error, not an account.
        assertTrue(json().has("error"))
        native.signInToGoogle()
        pick(RESULT_OK, Intent().putExtra("authAccount", "cat@example.com").putExtra("googleSignInAccountId", "42"))
        val account = """{"account":{"id":"42","email":"cat@example.com"}}"""
        assertEquals("signInToGoogle" to account, answer())
        // After the picker sign-in, silent sign-in answers the same account with no picker.
        native.silentSignInToGoogle(1)
        assertEquals("silentSignInToGoogle" to account, answer())
        native.signOutFromGoogle(2)
        assertEquals("signOutFromGoogle" to "null", answer())
        native.silentSignInToGoogle(3)
        // After sign-out, silent sign-in has no account and answers an error.
        assertTrue(json().has("error"))
    }

    @Test
    fun requestReviewAnswersWithTheFakeAndTheRealManager() {
        // Runs once with the fake manager (id 1) and once with the real one (id 2). Both must end
        // by loading the nativeListener call with a null result and their own id.
        for ((fake, id) in listOf(true to 1, false to 2)) {
            native.requestReview(fake, id.toLong())
            answer()
            assertEquals("javascript:window.nativeListener('requestReview', null, $id)", loaded)
        }
    }

    @Test
    fun analyticsGetsEventsUserAndPropertiesAndStartSetsTheCrashKey() {
        // The crash key must already hold the device id when the test starts, so it was set during
        // activity start-up.
        assertEquals(MyDevice.getDeviceId(activity), Firebase.crashlytics.customKeys["deviceId"])
        Firebase.analytics.events.clear()
        // Nested objects become Bundles, arrays of objects become parcelable lists of Bundles, 2
        // is put as an int and 1.5 as a double.
        native.logEvent("""{"eventName":"e","params":{"o":{"s":"x"},"l":[{"n":1}],"n":2,"d":1.5,"b":true}}""")
        val expected = Bundle().apply {
            putBundle("o", Bundle().apply { putString("s", "x") })
            putParcelableArrayList("l", arrayListOf(Bundle().apply { putInt("n", 1) }))
            putInt("n", 2)
            putDouble("d", 1.5)
            putBoolean("b", true)
        }
        val event = Firebase.analytics.events.last()
        // Compared through toString because Bundle does not override equals.
        assertEquals("e" to expected.toString(), event.first to event.second.toString())
        // Unparsable event JSON reaches no analytics call and is answered through report.
        native.logEvent("{")
        assertEquals("report", answer().first)
        native.setUserId("u")
        native.setProperty("k", "v")
        assertEquals("u" to "v", Firebase.analytics.userId to Firebase.analytics.userProperties["k"])
    }
}
