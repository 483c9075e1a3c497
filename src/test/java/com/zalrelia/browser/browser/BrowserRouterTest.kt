/*
 * Checks how BrowserRouter.navigate turns text into either a web load on the tab's WebView or an
 * internal page on the tab, and that the tab url, title and address bar follow. setUp makes the
 * WebView first, so loads can be read from its shadow. assertShows checks page type, tab url and
 * toolbar address together.
 */
package com.zalrelia.browser.browser

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageType
import com.zalrelia.browser.browser.pages.internal.settings.BrowserSettingsPageManager
import com.zalrelia.browser.browser.tab.BrowserTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserRouterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var tab: BrowserTab
    private lateinit var webView: WebView

    @get:Rule
    val host = TestHost.host()

    @Before
    fun setUp() {
        BrowserManager.initialize(context, smAutomationBuild = false)
        tab = BrowserManager.activeTab!!
        webView = tab.session.runtime.requireWebView(context)
    }

    private fun go(url: String) = BrowserRouter.navigate(tab.id, url)

    private fun assertShows(type: BrowserPageType, url: String) {
        assertEquals(type, tab.internalPage?.type)
        assertEquals(url, tab.url)
        assertEquals(url, tab.toolbar.addressBarState.url)
    }

    @Test
    fun navigateLoadsWebAddressesAndOpensEveryRegisteredPage() {
        go("  example.org ")
        assertNull(tab.internalPage)
        assertEquals("https://example.org", tab.url)
        assertEquals("https://example.org", shadowOf(webView).lastLoadedUrl)
        go("http://plain.example/")
        // An address that has its own scheme is loaded as given.
        assertEquals("http://plain.example/", shadowOf(webView).lastLoadedUrl)

        val routes = mapOf(
            BrowserRoutes.PROFILE to BrowserPageType.PROFILE,
            BrowserRoutes.ABOUT_BLANK to BrowserPageType.ABOUT_BLANK,
            BrowserRoutes.NEW_TAB to BrowserPageType.NEW_TAB,
            BrowserRoutes.SETTINGS to BrowserPageType.SETTINGS,
            BrowserRoutes.AUTOMATION to BrowserPageType.AUTOMATION,
            BrowserRoutes.SCRIPT_BUILDER to BrowserPageType.SCRIPT_BUILDER,
            BrowserRoutes.HISTORY to BrowserPageType.HISTORY,
            BrowserRoutes.DOWNLOADS to BrowserPageType.DOWNLOADS,
            BrowserRoutes.BOOKMARKS to BrowserPageType.BOOKMARKS,
            BrowserRoutes.DEVELOPER to BrowserPageType.DEVELOPER,
            BrowserRoutes.ABOUT to BrowserPageType.ABOUT
        )
        routes.forEach { (route, type) ->
            go(route)
            assertShows(type, route)
            // Each internal page's title becomes the tab title.
            assertEquals(tab.internalPage!!.title, tab.title)
        }

        // Unknown pages fall back to about:blank.
        go("pbx://nowhere")
        assertShows(BrowserPageType.ABOUT_BLANK, BrowserRoutes.ABOUT_BLANK)
        go("about:nothing")
        assertShows(BrowserPageType.ABOUT_BLANK, BrowserRoutes.ABOUT_BLANK)

        // Details and editor keep their ?id= and refuse a missing one.
        go("pbx://automation-details?id=7")
        assertShows(BrowserPageType.AUTOMATION_DETAILS, "pbx://automation-details?id=7")
        // The internal page keeps the full address, query included, as its url.
        assertEquals("pbx://automation-details?id=7", tab.internalPage!!.url)
        go("pbx://script-editor?id=9&x=1")
        assertShows(BrowserPageType.SCRIPT_EDITOR, "pbx://script-editor?id=9&x=1")
        go("pbx://script-editor")
        go("pbx://automation-details?id=")
        // An empty id is refused as well, and after both refusals the tab stays on the editor page
        // opened before.
        assertShows(BrowserPageType.SCRIPT_EDITOR, "pbx://script-editor?id=9&x=1")
    }

    @Test
    fun settingsSubpagesAndTheMarketplace() {
        val subpage = BrowserSettingsPageManager.subpages.first().url
        go(subpage)
        // A settings subpage shows under the main settings route in the bar and the tab, while the
        // page itself keeps the subpage address.
        assertShows(BrowserPageType.SETTINGS, BrowserRoutes.SETTINGS)
        assertEquals(subpage, tab.internalPage!!.url)
        go("pbx://settings/nowhere")
        // An unknown settings subpage is ignored, and the current subpage stays.
        assertEquals(subpage, tab.internalPage!!.url)

        go(BrowserRoutes.MARKETPLACE)
        // The marketplace route is a web page: the WebView loads it instead of the tab showing an
        // internal page, and the tab is titled Marketplace.
        assertNull(tab.internalPage)
        assertEquals("https://store.example/marketplace.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://store.example/marketplace.html", tab.url)
        assertEquals("Marketplace", tab.title)
    }

    @Test
    fun pbxAndAboutLinksInsideAPageGoThroughTheRouter() {
        val client = shadowOf(webView).webViewClient
        go("example.org")
        // false leaves ordinary web links to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/next")))
        assertNull(tab.internalPage)

        // true means the router took the link: the internal route opens as a page and the WebView
        // loads nothing new.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(BrowserRoutes.HISTORY)))
        assertShows(BrowserPageType.HISTORY, BrowserRoutes.HISTORY)
        assertTrue(client.shouldOverrideUrlLoading(webView, request(BrowserRoutes.ABOUT_BLANK)))
        assertShows(BrowserPageType.ABOUT_BLANK, BrowserRoutes.ABOUT_BLANK)
        // The last WebView load is still the one from go, so neither internal link reached the
        // WebView.
        assertEquals("https://example.org", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Only getUrl varies between calls; the rest describes a main-frame GET with a user gesture.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
