/*
 * Each test gets a fresh MainActivity from setup, which runs create, start and resume; the WebView
 * and bridge are reached through it, and answers are read from the last URL the WebView loaded,
 * where the bridge's page calls land.
 */
package com.alvotec.bt

import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity as Android does and reads the bridge's answers from the WebView. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * The cast exposes the bridge subclass's methods that the tests call.
     */
    val native: GoogleNative get() = activity.native as GoogleNative
    /**
     * setContentView(webView) made the WebView the content frame's only child.
     */
    val webView: MyWebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as MyWebView
    val loaded: String get() = shadowOf(webView).lastLoadedUrl

    @Before
    fun startActivity() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Serves each path's bytes on loopback; answers the base URL. */
    fun serve(vararg files: Pair<String, ByteArray>): String {
        // Port 0 lets the system pick a free port, read back for the returned base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, bytes) in files) server.createContext(path) {
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.use { body -> body.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /** Idles the main looper until ok holds, for at most the given seconds. */
    fun until(seconds: Int, ok: () -> Boolean) {
        // check throws IllegalStateException once the deadline passes; the sleep gives other
        // threads time to progress between idles.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out after $seconds s" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The last window.nativeListener(name, params, requestId) call: name to params, base64 decoded. */
    fun answer(): Pair<String, String> {
        ShadowLooper.idleMainLooper()
        // Matches a name, then either quoted base 64 params or a bare word, then a request id that
        // may be negative; nativeListener('getDeviceId', 'YWJj', 2) yields getDeviceId to abc, and
        // nativeListener('isLocationPermissionGranted', true, 0) yields true.
        val m = Regex("""nativeListener\('(\w+)', (?:'([^']*)'|(\w+)), -?\d+\)""").find(loaded)!!
        val params = m.groupValues[2].ifEmpty { null }?.let { String(Base64.decode(it, Base64.DEFAULT)) }
        return m.groupValues[1] to (params ?: m.groupValues[3])
    }
}
