/*
 * Sets up ads, crash reporting and the bridge to the web page when the activity initializes, then
 * reports the result of a Google sign-in back to that page. init must run before a sign-in result
 * arrives, because the launcher callback uses both the lateinit myGoogleDrive and native, which
 * init assigns. Success or failure is packed as JSON and sent through native.callback under the
 * name "signInToGoogle".
 */
package com.alvotec.bt

import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import org.json.JSONObject

class MainActivity : MainActivityBase() {
    private lateinit var myGoogleDrive: MyGoogleDrive

    /**
     * Registered as a property initializer so it exists during construction, since an AndroidX
     * result launcher has to be registered before the activity is started.
     */
    val driveSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        GoogleSignIn.getSignedInAccountFromIntent(result.data)
            .addOnSuccessListener { googleAccount ->
                Log.d(TAG, "Google にログインしました")
                // Drive関連の初期化
                val accountObject = myGoogleDrive.initGoogleDrive(this, googleAccount)
                // Success wraps the account object under "account" and failure uses "error", so
                // the page tells the outcomes apart by which key is present.
                val resultObject = JSONObject().apply {
                    put("account", accountObject)
                }
                // runOnUiThread runs the callback at once when already on the UI thread and
                // otherwise posts it there.
                runOnUiThread {
                    native.callback("signInToGoogle", resultObject.toString(), 0L)
                }
            }
            .addOnFailureListener {
                Log.d(TAG, "Google にログインできませんでした: ${it.message}")
                val errorObject = JSONObject().apply {
                    // If the exception has no message, org.json's put with a null value leaves the
                    // key out, so the page receives "{}".
                    put("error", it.message)
                }
                runOnUiThread {
                    native.callback("signInToGoogle", errorObject.toString(), 0L)
                }
            }
    }

    override fun init(appUrl: String, webView: MyWebView) {
        // AdMob 準備
        MobileAds.initialize(this)
        // A builder with no settings applied gives the default ad request configuration.
        val requestConfiguration = RequestConfiguration.Builder().build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        val adRequest = AdRequest.Builder().build()
        // Only logs; test-device status changes nothing else here.
        if (adRequest.isTestDevice(this)) {
            Log.d(TAG, "このデバイスは広告テストデバイスです")
        }

        // Firebase Crashlytics にデバイスIDを記録
        val deviceId = MyDevice.getDeviceId(this)
        // Tags every later crash report with this device's ID so reports can be grouped per
        // device.
        Firebase.crashlytics.setCustomKey("deviceId", deviceId)

        // Google Drive 準備
        myGoogleDrive = MyGoogleDrive()

        // Native 準備
        native = GoogleNative(
            this,
            webView,
            appUrl,
            myGoogleDrive,
            MyBilling.getInstance(
                this.application,
                WebViewBillingClientListener(webView)
            )
        )
    }
}
