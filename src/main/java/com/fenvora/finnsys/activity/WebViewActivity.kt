package com.fenvora.finnsys.activity

import android.webkit.WebView
import android.webkit.WebViewClient

import com.fenvora.finnsys.R

/**
 * Shows the page named by the "web_view_url" extra; links open inside the same view.
 */
class WebViewActivity : BaseActivity() {
    override fun getLayoutResourceId(): Int {
        return R.layout.activity_web_view
    }

    override fun init() {
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("web_view_url") ?: "")
    }
}
