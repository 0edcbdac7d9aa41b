/*
 * Builds the one WebView the app shows, serves bundled assets to it from the asset loader's https
 * domain, and exposes the subclass's Native object to page scripts as window.Native. Permission
 * answers come back through launchers registered while the activity is constructed and are passed
 * on to the page through native.
 */
package com.alvotec.bt

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader

/**
 * Hosts the web game: builds the WebView, lets the subclass prepare the bridge in init, then loads
 * the bundled page through the asset loader.
 */
abstract class MainActivityBase : AppCompatActivity() {
    companion object {
        val TAG = MainActivityBase::class.qualifiedName
    }

    lateinit var native: Native

    // Each permission answer reaches JS under the name of the bridge call that asked for it.
    val locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        native.sendPermission("requestLocationPermission", it, 0)
    }
    /**
     * Like the launcher above, these must be registered before the activity starts, so they are
     * initialised as fields during construction.
     */
    val calendarPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        native.sendPermission("requestCalendarPermission", it, 0)
    }
    val externalStoragePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        native.sendPermission("requestExternalStoragePermission", it, 0)
    }

    abstract fun init(appUrl: String, webView: MyWebView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = MyWebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        // The path handler maps this address onto assets/web-mobile/index.html inside the APK.
        val appUrl = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/assets/web-mobile/index.html"

        // init must assign native: the next two lines read it, and an unset lateinit throws there.
        init(appUrl, webView)
        webView.webViewClient = LocalContentWebViewClient(assetLoader, appUrl, native)
        webView.addJavascriptInterface(native, "Native")
        webView.loadUrl(appUrl)
        setContentView(webView)
    }
}
