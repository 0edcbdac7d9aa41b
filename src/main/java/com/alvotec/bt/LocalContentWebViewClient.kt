/*
 * Serves the web app's local files to a WebView through a WebViewAssetLoader, letting the
 * WebView's default handling take any request the loader cannot answer. Loading errors for the app
 * page switch the view to the bundled index.html under android_asset. Navigation outside appUrl is
 * handed to native.openBrowser instead of loading in the WebView.
 */
package com.alvotec.bt

import android.os.Build
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

class LocalContentWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val appUrl: String,
    private val native: Native
) :
    WebViewClientCompat() {
    companion object {
        val TAG = LocalContentWebViewClient::class.qualifiedName
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Uses the asset loader's response only when it has data; otherwise, or if the loader
        // throws, the default implementation decides.
        var ret: WebResourceResponse? = null
        try {
            ret = assetLoader.shouldInterceptRequest(request.url)
            if (ret?.data == null) {
                ret = super.shouldInterceptRequest(view, request)
            }
        } catch (e: Throwable) {
            ret = super.shouldInterceptRequest(view, request)
        }
        return ret
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat
    ) {
        super.onReceivedError(view, request, error)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(MainActivityBase.TAG, "webviewでエラーが発生: ${request.url}, ${error.errorCode}, ${error.description}")
        }

        // A failed host lookup for the page itself, such as being offline, shows the bundled
        // index.html instead; a sub-resource's failure leaves the running page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            request.isForMainFrame && error.errorCode == ERROR_HOST_LOOKUP
        ) {
            view.loadUrl("file:///android_asset/web-mobile/index.html")
        }
        // Any error on a request whose URL equals appUrl exactly also falls back to the bundled
        // page, on every API level.
        if (request.url.toString() == appUrl) {
            view.loadUrl("file:///android_asset/web-mobile/index.html")
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) : Boolean {
        val url = request.url.toString()
        Log.d(MainActivityBase.TAG, "shouldOverrideUrlLoading: $url")
        // This is a plain prefix test: a URL that begins with appUrl stays in the WebView, and any
        // other URL opens externally and returns true so the WebView does not load it.
        if (!url.startsWith(appUrl)) {
            native.openBrowser(url)
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }
}
