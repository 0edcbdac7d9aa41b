/*
 * Checks start-up: MainActivity loads the bundled index page from the appassets host, whose
 * WebView client serves that page from the assets with window.nativeListener in it. The bridge is
 * registered as "Native" and answers getDeviceId with MyDevice's id.
 */
package com.alvotec.bt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : BridgeTest() {
    @Test
    fun startLoadsTheBundledPageAndRegistersTheBridge() {
        val appUrl = "https://appassets.androidplatform.net/assets/web-mobile/index.html"
        assertEquals(appUrl, loaded)
        // The page is served from the bundled assets through the activity's WebView client.
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(appUrl))!!.data.reader().readText()
        println("MainActivity loaded $appUrl:\n$page")
        assertTrue(page.contains("window.nativeListener"))

        assertSame(native, shadowOf(webView).getJavascriptInterface("Native"))
        native.getDeviceId(7)
        assertEquals("getDeviceId" to MyDevice.getDeviceId(activity), answer())
    }
}
