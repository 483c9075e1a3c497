package com.zalrelia.browser.browser

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrelia.browser.BuildConfig
import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.browser.tab.BrowserTab
import com.zalrelia.browser.browser.update.BrowserUpdateState
import com.zalrelia.browser.browser.update.BrowserUpdater
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent
import com.zalrelia.browser.ui.components.tabs.BrowserTabEvent
import com.zalrelia.browser.ui.components.tabs.BrowserTabUiState
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarEvent
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarState
import com.zalrelia.browser.ui.components.toolbar.ToolbarMode
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The active tab's page load: isLoading while the WebView loads, progress 0..100.
 */
data class BrowserLoadingState(
    val isLoading: Boolean = false,
    val progress: Int = 0
)

/**
 * A file chooser a page opened (WebChromeClient.onShowFileChooser), waiting for its answer.
 */
data class BrowserFileChooserRequest(
    val callback: ValueCallback<Array<Uri>>,
    val params: WebChromeClient.FileChooserParams
)

/**
 * Owns the tabs and the browser update for the app's lifetime. Tab list, active tab and progress
 * are Compose snapshot state, so the screen recomposes when they change. Call on the main thread.
 */
object BrowserManager {

    private const val TAG = "PBX_BROWSER"

    private val tabs = mutableStateListOf<BrowserTab>()

    private var activeTabId by mutableStateOf<String?>(null)

    /** Load progress per tab id, as the tab's WebChromeClient last reported it. */
    private val progressByTab = mutableStateMapOf<String, Int>()

    /** Web addresses waiting for their tab's WebView (see onExternalWebViewAttached). */
    private val pendingUrls = mutableMapOf<String, String>()

    /** Non-null while initialized. */
    private var appContext: Context? = null

    /** Runs the update check and download; cancelled by shutdown. */
    private var scope: CoroutineScope? = null

    private val _fileChooserRequest = MutableStateFlow<BrowserFileChooserRequest?>(null)
    val fileChooserRequest: StateFlow<BrowserFileChooserRequest?> = _fileChooserRequest.asStateFlow()

    private val _browserUpdateState = MutableStateFlow<BrowserUpdateState>(BrowserUpdateState.Idle)
    val browserUpdateState: StateFlow<BrowserUpdateState> = _browserUpdateState.asStateFlow()

    val activeTab: BrowserTab?
        get() = tabs.firstOrNull { it.id == activeTabId }

    val toolbar: BrowserToolbarState
        get() = activeTab?.toolbar ?: BrowserToolbarState()

    val loading: BrowserLoadingState
        get() {
            val tab = activeTab ?: return BrowserLoadingState()
            return BrowserLoadingState(isLoading = tab.toolbar.isLoading, progress = progressByTab[tab.id] ?: 0)
        }

    /**
     * Opens the first tab (the automation start page in the automation build, the new-tab page
     * otherwise) and starts the update check. A second call while initialized does nothing.
     */
    fun initialize(context: Context, smAutomationBuild: Boolean) {
        if (appContext != null) return
        val applicationContext = context.applicationContext
        appContext = applicationContext
        val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = updateScope
        Log.d(TAG, "initialize: smAutomationBuild=$smAutomationBuild")

        openNewTab(
            if (smAutomationBuild) PbxSmAutomationAppConfig.DEFAULT_START_URL else BrowserRoutes.NEW_TAB
        )

        updateScope.launch {
            // Any failure leaves the state Idle.
            val response = try {
                BrowserUpdater.fetch(applicationContext)
            } catch (e: Exception) {
                Log.w("PBX_UPDATE", "Update check failed: $e")
                null
            }
            ensureActive()
            if (response != null && response.versionCode > BuildConfig.VERSION_CODE) {
                _browserUpdateState.value = BrowserUpdateState.UpdateRequired(response)
            }
        }
    }

    /** Destroys every WebView and clears all state, so initialize works again. */
    fun shutdown() {
        scope?.cancel()
        scope = null
        tabs.forEach { it.session.runtime.destroy() }
        tabs.clear()
        activeTabId = null
        progressByTab.clear()
        pendingUrls.clear()
        _fileChooserRequest.value = null
        _browserUpdateState.value = BrowserUpdateState.Idle
        appContext = null
    }

    fun findTab(id: String): BrowserTab? = tabs.firstOrNull { it.id == id }

    fun tabUiStates(): List<BrowserTabUiState> =
        tabs.map { BrowserTabUiState(id = it.id, title = it.title, isSelected = it.id == activeTabId) }

    fun openInternalPage(tabId: String, page: BrowserPage) {
        val tab = findTab(tabId) ?: return
        pendingUrls.remove(tabId)
        tab.internalPage = page
        tab.url = page.url
        tab.title = page.title
        tab.toolbar = tab.toolbar.copy(addressBarState = tab.toolbar.addressBarState.copy(url = page.url))
    }

    /**
     * Shows web content in the tab. The url loads now when the tab has a WebView, else once
     * BrowserView attaches one.
     */
    fun loadWebUrl(tabId: String, url: String) {
        val tab = findTab(tabId) ?: return
        tab.internalPage = null
        tab.url = url
        tab.title = url
        tab.toolbar = tab.toolbar.copy(addressBarState = tab.toolbar.addressBarState.copy(url = url))
        val webView = tab.session.runtime.currentWebView()
        if (webView != null) {
            pendingUrls.remove(tabId)
            webView.loadUrl(url)
        } else {
            pendingUrls[tabId] = url
        }
    }

    /**
     * BrowserView calls this after every update of its WebView container; only a pending url is
     * loaded, and only once.
     */
    fun onExternalWebViewAttached(tabId: String) {
        val webView = findTab(tabId)?.session?.runtime?.currentWebView() ?: return
        val url = pendingUrls.remove(tabId) ?: return
        webView.loadUrl(url)
    }

    fun openExternalUrl(tabId: String, url: String) {
        loadWebUrl(tabId, url)
    }

    /** Adds a tab, makes it active and routes url in it. */
    fun openNewTab(url: String) {
        val tab = BrowserTab(id = UUID.randomUUID().toString())
        tabs.add(tab)
        activeTabId = tab.id
        BrowserRouter.navigate(tab.id, url)
    }

    fun goBack(tabId: String) {
        findTab(tabId)?.session?.runtime?.currentWebView()?.goBack()
    }

    fun onTabEvent(event: BrowserTabEvent) {
        when (event) {
            BrowserTabEvent.NewTab -> openNewTab(BrowserRoutes.NEW_TAB)
            is BrowserTabEvent.Select -> {
                if (findTab(event.id) != null) activeTabId = event.id
            }
            is BrowserTabEvent.Close -> closeTab(event.id)
        }
    }

    /** Closing the active tab activates the one that takes its place; closing the last opens a new one. */
    private fun closeTab(id: String) {
        val index = tabs.indexOfFirst { it.id == id }
        if (index < 0) return
        val tab = tabs.removeAt(index)
        tab.session.runtime.destroy()
        progressByTab.remove(id)
        pendingUrls.remove(id)
        if (tabs.isEmpty()) {
            openNewTab(BrowserRoutes.NEW_TAB)
        } else if (activeTabId == id) {
            activeTabId = tabs[minOf(index, tabs.lastIndex)].id
        }
    }

    /** Back, Forward and Action (stop while loading, else reload) act on the active tab's WebView. */
    fun onToolbarEvent(event: BrowserToolbarEvent) {
        val tab = activeTab ?: return
        val webView = tab.session.runtime.currentWebView() ?: return
        when (event) {
            BrowserToolbarEvent.Back -> webView.goBack()
            BrowserToolbarEvent.Forward -> webView.goForward()
            BrowserToolbarEvent.Action -> if (tab.toolbar.isLoading) webView.stopLoading() else webView.reload()
        }
    }

    fun onAddressBarEvent(event: AddressBarEvent) {
        val tab = activeTab ?: return
        when (event) {
            AddressBarEvent.StartEditing -> tab.toolbar = tab.toolbar.copy(mode = ToolbarMode.EDITING)
            is AddressBarEvent.TextChanged -> tab.toolbar = tab.toolbar.copy(
                addressBarState = tab.toolbar.addressBarState.copy(url = event.text)
            )
            AddressBarEvent.Go -> {
                val text = tab.toolbar.addressBarState.url
                tab.toolbar = tab.toolbar.copy(mode = ToolbarMode.NORMAL)
                BrowserRouter.navigate(tab.id, text)
            }
            AddressBarEvent.CancelEditing -> tab.toolbar = tab.toolbar.copy(
                mode = ToolbarMode.NORMAL,
                addressBarState = tab.toolbar.addressBarState.copy(url = tab.url)
            )
        }
    }

    /** Answers the pending file chooser with uris and clears it; nothing when none is pending. */
    fun completeFileChooser(uris: Array<Uri>) {
        val request = _fileChooserRequest.value ?: return
        _fileChooserRequest.value = null
        request.callback.onReceiveValue(uris)
    }

    /** Answers the pending file chooser with null (nothing chosen) and clears it. */
    fun cancelFileChooser() {
        val request = _fileChooserRequest.value ?: return
        _fileChooserRequest.value = null
        request.callback.onReceiveValue(null)
    }

    /**
     * Downloads the update into the cache: Downloading(progress), then Downloaded(path). A failed
     * download returns to the state it started from.
     */
    fun startBrowserUpdateDownload(url: String) {
        val context = appContext ?: return
        val downloadScope = scope ?: return
        val previous = _browserUpdateState.value
        _browserUpdateState.value = BrowserUpdateState.Downloading(progress = 0)
        downloadScope.launch {
            val file = try {
                BrowserUpdater.download(context, url) { progress ->
                    _browserUpdateState.value = BrowserUpdateState.Downloading(progress)
                }
            } catch (e: IOException) {
                Log.w("PBX_UPDATE", "Update download failed: $e")
                null
            }
            ensureActive()
            _browserUpdateState.value =
                if (file != null) BrowserUpdateState.Downloaded(file.absolutePath) else previous
        }
    }

    fun installBrowserUpdate(filePath: String) {
        val context = appContext ?: return
        BrowserUpdater.install(context, File(filePath))
    }

    // ---------------- reports from the tab's WebView clients ----------------

    /**
     * Records back/forward, loading (null keeps it) and the url the WebView is on. While the tab
     * shows an internal page, the url and address of that page stay.
     */
    internal fun onWebPageChanged(tabId: String, webView: WebView, url: String?, isLoading: Boolean? = null) {
        val tab = findTab(tabId) ?: return
        tab.toolbar = tab.toolbar.copy(
            canGoBack = webView.canGoBack(),
            canGoForward = webView.canGoForward(),
            isLoading = isLoading ?: tab.toolbar.isLoading
        )
        if (url == null || tab.internalPage != null) return
        tab.url = url
        // The address the user is typing is not overwritten.
        if (tab.toolbar.mode == ToolbarMode.NORMAL) {
            tab.toolbar = tab.toolbar.copy(addressBarState = tab.toolbar.addressBarState.copy(url = url))
        }
    }

    internal fun onWebProgressChanged(tabId: String, progress: Int) {
        if (findTab(tabId) != null) progressByTab[tabId] = progress
    }

    internal fun onWebTitleChanged(tabId: String, title: String?) {
        val tab = findTab(tabId) ?: return
        if (!title.isNullOrBlank() && tab.internalPage == null) tab.title = title
    }

    /** A new chooser replaces a pending one, which is answered with null first. */
    internal fun onShowFileChooser(request: BrowserFileChooserRequest) {
        cancelFileChooser()
        _fileChooserRequest.value = request
    }
}
