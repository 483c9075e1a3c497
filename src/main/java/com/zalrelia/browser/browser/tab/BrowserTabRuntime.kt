package com.zalrelia.browser.browser.tab

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalrelia.browser.browser.BrowserFileChooserRequest
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.navigation.BrowserRouter
import java.util.UUID

/**
 * Owns the tab's single WebView, made on first use with JavaScript on. Its clients report url,
 * back/forward, loading, progress, title and file choosers to BrowserManager, and hand pbx:// and
 * about: links to BrowserRouter instead of loading them.
 */
class BrowserTabRuntime(private val tabId: String) {

    val runtimeId: String = UUID.randomUUID().toString()

    private var webView: WebView? = null

    fun currentWebView(): WebView? = webView

    fun hasWebView(): Boolean = webView != null

    fun requireWebView(context: Context): WebView =
        webView ?: WebView(context).also { created ->
            created.settings.javaScriptEnabled = true
            created.webViewClient = TabWebViewClient()
            created.webChromeClient = TabChromeClient()
            webView = created
        }

    /** Detaches and destroys the WebView; a later requireWebView makes a new one. */
    internal fun destroy() {
        webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        webView = null
    }

    private inner class TabWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (BrowserRouter.isWeb(url)) return false
            BrowserRouter.navigate(tabId, url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            BrowserManager.onWebPageChanged(tabId = tabId, webView = view, url = url, isLoading = true)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            BrowserManager.onWebPageChanged(tabId = tabId, webView = view, url = url, isLoading = false)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            BrowserManager.onWebPageChanged(tabId = tabId, webView = view, url = url)
        }
    }

    private inner class TabChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            BrowserManager.onWebProgressChanged(tabId = tabId, progress = newProgress)
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            BrowserManager.onWebTitleChanged(tabId = tabId, title = title)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            BrowserManager.onShowFileChooser(
                BrowserFileChooserRequest(callback = filePathCallback, params = fileChooserParams)
            )
            return true
        }
    }
}
