/*
 * Hands each WebView that finishes loading a page to KepArbiter.setWebView, after the default
 * handling runs.
 */
package com.jalroro.arbiter_sdk

import android.webkit.WebView
import android.webkit.WebViewClient

class ArbiterWebViewClient : WebViewClient() {
    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        super.onPageFinished(view, url)
        view?.let {
            KepArbiter.setWebView(it)
        }
    }
}
