package com.alvotec.bt

import android.content.Context
import android.webkit.WebView

/**
 * The WebView that shows the web game.
 */
class MyWebView(context: Context) : WebView(context)
