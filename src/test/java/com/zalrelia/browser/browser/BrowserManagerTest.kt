/*
 * Exercises BrowserManager as one shared browser whose tabs get their WebView only on demand from
 * the tab's runtime. Toolbar, address bar, tab and file chooser events are sent through the
 * manager and checked against the active tab and a Robolectric shadow of its WebView. Page load
 * reports are produced by calling the WebView's clients through the shadow, and they update the
 * manager's loading state and the tab's address and title. BrowserBottomBarVisibility is checked
 * against the same tab.
 */
package com.zalrelia.browser.browser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.browser.config.PbxSmAutomationAppConfig.DEFAULT_START_URL
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageType
import com.zalrelia.browser.browser.state.BrowserBottomBarVisibility
import com.zalrelia.browser.browser.tab.BrowserTab
import com.zalrelia.browser.ui.components.addressbar.AddressBarEvent
import com.zalrelia.browser.ui.components.tabs.BrowserTabEvent
import com.zalrelia.browser.ui.components.toolbar.BrowserToolbarEvent
import com.zalrelia.browser.ui.components.toolbar.ToolbarMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val host = TestHost.host()

    /** The first tab of a build that is not the automation build, with its WebView made. */
    private fun startWithWebView(): Pair<BrowserTab, WebView> {
        BrowserManager.initialize(context, smAutomationBuild = false)
        val tab = BrowserManager.activeTab!!
        return tab to tab.session.runtime.requireWebView(context)
    }

    @Test
    fun initializeOpensOneTabAndLoadsItsPendingUrlOnceAWebViewIsAttached() {
        BrowserManager.initialize(context, smAutomationBuild = true)
        // A second initialize with the other build flag still leaves a single tab, as the size
        // check below shows.
        BrowserManager.initialize(context, smAutomationBuild = false)
        val tab = BrowserManager.activeTab!!
        assertEquals(1, BrowserManager.tabUiStates().size)
        assertEquals(DEFAULT_START_URL, tab.url)
        assertNull(tab.internalPage)
        // No WebView exists until requireWebView, so the start address stays pending until one is
        // attached.
        assertFalse(tab.session.runtime.hasWebView())

        val webView = tab.session.runtime.requireWebView(context)
        assertTrue(webView.settings.javaScriptEnabled)
        // requireWebView makes the WebView once and returns that same instance on later calls.
        assertSame(webView, tab.session.runtime.requireWebView(context))
        BrowserManager.onExternalWebViewAttached(tab.id)
        // Attaching loads the pending start address.
        assertEquals(DEFAULT_START_URL, shadowOf(webView).lastLoadedUrl)
        // BrowserView reports every update; nothing is pending any more, so nothing reloads.
        webView.loadUrl("https://other.example/")
        BrowserManager.onExternalWebViewAttached(tab.id)
        assertEquals("https://other.example/", shadowOf(webView).lastLoadedUrl)
        assertFalse(tab.isDesktopSite())
        webView.settings.userAgentString = "Mozilla/5.0 (X11; Linux x86_64)"
        // Desktop mode is read back from the WebView's own user agent, so changing that string
        // flips it without any manager call.
        assertTrue(tab.isDesktopSite())

        BrowserManager.shutdown()
        // Shutdown destroys the tab's WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        BrowserManager.initialize(context, smAutomationBuild = false)
        // After shutdown, a fresh initialize opens its tab on the new-tab internal page, not on
        // the start address.
        assertEquals(BrowserPageType.NEW_TAB, BrowserManager.activeTab!!.internalPage!!.type)
    }

    @Test
    fun toolbarAndAddressBarEventsActOnTheActiveTab() {
        val (tab, webView) = startWithWebView()
        val shadow = shadowOf(webView)

        BrowserManager.onAddressBarEvent(AddressBarEvent.StartEditing)
        BrowserManager.onAddressBarEvent(AddressBarEvent.TextChanged("typed"))
        assertEquals(ToolbarMode.EDITING, BrowserManager.toolbar.mode)
        assertEquals("typed", BrowserManager.toolbar.addressBarState.url)
        BrowserManager.onAddressBarEvent(AddressBarEvent.CancelEditing)
        assertEquals(ToolbarMode.NORMAL, BrowserManager.toolbar.mode)
        // Cancelling throws the typed text away and shows the tab's own address again.
        assertEquals(BrowserRoutes.NEW_TAB, BrowserManager.toolbar.addressBarState.url)

        BrowserManager.onAddressBarEvent(AddressBarEvent.StartEditing)
        BrowserManager.onAddressBarEvent(AddressBarEvent.TextChanged("example.org"))
        BrowserManager.onAddressBarEvent(AddressBarEvent.Go)
        assertEquals(ToolbarMode.NORMAL, BrowserManager.toolbar.mode)
        assertNull(tab.internalPage)
        assertEquals("https://example.org", shadow.lastLoadedUrl)

        shadow.pushEntryToHistory("https://a.example/")
        shadow.pushEntryToHistory("https://b.example/")
        BrowserManager.onToolbarEvent(BrowserToolbarEvent.Back)
        BrowserManager.onToolbarEvent(BrowserToolbarEvent.Forward)
        // MainActivity's back outside the automation build.
        BrowserManager.goBack(tab.id)
        // The WebView receives two backs, one from the toolbar and one from goBack, against one
        // forward.
        assertEquals(2, shadow.goBackInvocations)
        assertEquals(1, shadow.goForwardInvocations)

        BrowserManager.onToolbarEvent(BrowserToolbarEvent.Action)
        // With no page loading, Action reloads.
        assertEquals(1, shadow.reloadInvocations)
        // The clients' reports: loading, progress, url and title; Action then stops instead.
        BrowserManager.onAddressBarEvent(AddressBarEvent.StartEditing)
        shadow.webViewClient.onPageStarted(webView, "https://b.example/", null)
        shadow.webChromeClient!!.onProgressChanged(webView, 40)
        shadow.webChromeClient!!.onReceivedTitle(webView, "B")
        // The started page and progress 40 from the chrome client make the manager report loading.
        assertEquals(BrowserLoadingState(isLoading = true, progress = 40), BrowserManager.loading)
        assertEquals("https://b.example/", tab.url)
        assertEquals("B", tab.title)
        assertTrue(BrowserManager.toolbar.canGoForward)
        // While the user is editing, the reported url updates the tab but not the bar, which still
        // holds the address from the earlier Go.
        assertEquals("https://example.org", BrowserManager.toolbar.addressBarState.url)
        BrowserManager.onToolbarEvent(BrowserToolbarEvent.Action)
        // Action during a load stops it instead, so the reload count is still 1.
        assertEquals(1, shadow.reloadInvocations)
        BrowserManager.onAddressBarEvent(AddressBarEvent.CancelEditing)
        // Leaving editing shows the url that the page reported.
        assertEquals("https://b.example/", BrowserManager.toolbar.addressBarState.url)

        // A page finishing behind an internal page leaves that page's address alone.
        BrowserRouter.navigate(tab.id, BrowserRoutes.HISTORY)
        shadow.webViewClient.onPageFinished(webView, "https://c.example/")
        assertFalse(BrowserManager.loading.isLoading)
        // onPageFinished still clears the loading flag while an internal page is shown.
        assertEquals(BrowserRoutes.HISTORY, tab.url)
    }

    @Test
    fun tabEventsOpenSelectAndCloseTabs() {
        BrowserManager.initialize(context, smAutomationBuild = false)
        val first = BrowserManager.activeTab!!
        BrowserManager.onTabEvent(BrowserTabEvent.NewTab)
        val second = BrowserManager.activeTab!!
        // NewTab opens the new-tab route and selects the new tab, leaving the first tab listed
        // first and unselected.
        assertEquals(BrowserRoutes.NEW_TAB, second.url)
        assertEquals(listOf(first.id to false, second.id to true), BrowserManager.tabUiStates().map { it.id to it.isSelected })

        BrowserManager.onTabEvent(BrowserTabEvent.Select(first.id))
        assertSame(first, BrowserManager.activeTab)
        val webView = second.session.runtime.requireWebView(context)
        BrowserManager.onTabEvent(BrowserTabEvent.Close(second.id))
        // Closing a tab destroys its WebView and removes it from the list.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(listOf(first.id), BrowserManager.tabUiStates().map { it.id })

        BrowserManager.openNewTab("example.org")
        val third = BrowserManager.activeTab!!
        assertEquals("https://example.org", third.url)
        assertEquals(listOf(false, true), BrowserManager.tabUiStates().map { it.isSelected })
        // Closing the active last tab selects the one before it; closing the only tab opens a new one.
        BrowserManager.onTabEvent(BrowserTabEvent.Close(third.id))
        assertSame(first, BrowserManager.activeTab)
        BrowserManager.onTabEvent(BrowserTabEvent.Close(first.id))
        val fresh = BrowserManager.tabUiStates().single()
        assertTrue(fresh.isSelected)
        // The replacement tab is selected and shows the new-tab page.
        assertEquals(BrowserPageType.NEW_TAB, BrowserManager.findTab(fresh.id)!!.internalPage!!.type)
    }

    @Test
    fun aFileChooserIsAnsweredOnceAndCleared() {
        val (_, webView) = startWithWebView()
        val chrome = shadowOf(webView).webChromeClient!!
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val uri = Uri.parse("content://files/1")

        // Returning true tells the WebView that the app will answer the callback, and the request
        // is then published for the UI.
        assertTrue(chrome.onShowFileChooser(webView, callback, params))
        assertSame(params, BrowserManager.fileChooserRequest.value!!.params)
        BrowserManager.completeFileChooser(arrayOf(uri))
        // The second completion and the cancel find no pending request, so the callback has been
        // called exactly once.
        BrowserManager.completeFileChooser(arrayOf(uri))
        BrowserManager.cancelFileChooser()
        assertEquals(listOf(listOf(uri)), answers)
        assertNull(BrowserManager.fileChooserRequest.value)

        // A second chooser while one is pending answers the first with null; cancel answers null.
        chrome.onShowFileChooser(webView, callback, params)
        chrome.onShowFileChooser(webView, callback, params)
        BrowserManager.cancelFileChooser()
        assertEquals(listOf(listOf(uri), null, null), answers)
        assertNull(BrowserManager.fileChooserRequest.value)
    }

    @Test
    fun bottomBarVisibilityFollowsTheProductSwitches() {
        // Every BOTTOM_BAR_* switch is on in this build, so the bar is allowed everywhere.
        BrowserManager.initialize(context, smAutomationBuild = false)
        val tab = BrowserManager.activeTab!!
        // isRunning does not change the answer here.
        assertTrue(BrowserBottomBarVisibility.shouldShow(tab, isRunning = false))
        assertTrue(BrowserBottomBarVisibility.shouldShow(tab, isRunning = true))
        // Moving the tab from its internal page to a web address does not change it either.
        BrowserRouter.navigate(tab.id, "example.org")
        assertTrue(BrowserBottomBarVisibility.shouldShow(tab, isRunning = false))
        assertTrue(BrowserBottomBarVisibility.shouldShow(tab, isRunning = true))
    }
}
