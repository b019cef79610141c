package com.briteno.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.briteno.R
import com.briteno.superclass.BaseActivity
import com.briteno.webservices.ApiClass

/**
 * Shows the terms and conditions page served by the app's server.
 */
class WebviewActivity : BaseActivity(false) {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.wv_webview)
        // Links open inside this view instead of a browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = false
        webView.loadUrl(ApiClass.termsAndConditions)
        findViewById<View>(R.id.wv_back).setOnClickListener { finish() }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
