package com.zalrelia.browser.browser.navigation

import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.pages.BrowserPage
import com.zalrelia.browser.browser.pages.BrowserPageManager
import com.zalrelia.browser.browser.pages.internal.settings.BrowserSettingsPageManager
import com.zalrelia.browser.common.UrlHelper

object BrowserRouter {

    fun navigate(
        tabId: String,
        url: String
    ) {

        println("PBX ROUTER: navigate tab=$tabId url=$url")

        when {

            isInternal(url) -> {

                println("PBX ROUTER: INTERNAL")

                navigateInternal(tabId, url)
            }

            isAbout(url) -> {

                println("PBX ROUTER: ABOUT")

                navigateAbout(tabId, url)
            }

            else -> {

                println("PBX ROUTER: WEB")

                navigateWeb(tabId, url)
            }
        }
    }

    /**
     * Web real.
     */
    private fun navigateWeb(
        tabId: String,
        url: String
    ) {

        val tab = BrowserManager.findTab(tabId)

        if (tab != null) {

            // Clearing the internal page makes BrowserInternalPage draw nothing for this tab. A
            // missing tab is still passed on to loadWebUrl.
            tab.internalPage = null
        }

        BrowserManager.loadWebUrl(
            tabId,
            UrlHelper.normalize(url)
        )
    }

    /**
     * PBX Internal Pages.
     */
    private fun navigateInternal(
        tabId: String,
        url: String
    ) {

        println("PBX ROUTER: navigateInternal url=$url")

        /**
         * Automation Details (prioridade alta)
         */
        if (url.startsWith(BrowserRoutes.AUTOMATION_DETAILS)) {
            navigateAutomationDetails(tabId, url)
            return
        }

        /**
         * Script Editor
         */
        if (url.startsWith(BrowserRoutes.SCRIPT_EDITOR)) {
            navigateScriptEditor(tabId, url)
            return
        }

        /**
         * Marketplace
         */
        if (url == BrowserRoutes.MARKETPLACE) {
            navigateMarketplace(tabId, url)
            return
        }

        /**
         * Settings
         */
        val isSettings =
            BrowserSettingsPageManager.isSettingsRoute(url)

        println("PBX ROUTER: isSettingsRoute=$isSettings")

        if (isSettings) {
            println("PBX ROUTER: navigating SETTINGS")
            navigateSettings(tabId, url)
            return
        }

        println("PBX ROUTER: standard PBX page")

        openOrBlank(tabId, url)
    }

    /**
     * Opens the details page only when the URL holds a non-blank id. The id is checked here but
     * not passed on, because BrowserInternalPage parses it again from tab.url.
     */
    private fun navigateAutomationDetails(
        tabId: String,
        url: String
    ) {

        val scriptId = url.substringAfter("id=", "")
            .substringBefore("&")
            .trim()

        if (scriptId.isBlank()) {
            println("PBX AUTOMATION DETAILS: missing script id")
            return
        }

        val page = BrowserPageManager.findPage(
            BrowserRoutes.AUTOMATION_DETAILS
        )

        if (page == null) {
            println("PBX AUTOMATION DETAILS: page not found")
            return
        }

        BrowserManager.openInternalPage(
            tabId = tabId,
            page = page
        )

        // The page was opened under the bare route, so the tab is patched to hold the full URL
        // with its query, because the renderer reads the id from tab.url. If the tab has no
        // internal page, copy on null leaves it null.
        BrowserManager.findTab(tabId)?.apply {
            internalPage = internalPage?.copy(url = url)
            this.url = url
            title = "Automation Details"

            toolbar = toolbar.copy(
                addressBarState = toolbar.addressBarState
                    .copy(url = url)
            )
        }

        println("PBX AUTOMATION DETAILS: opened scriptId=$scriptId")
    }

    /**
     * Works the same way as navigateAutomationDetails for the script editor. A blank or missing
     * id, or an unregistered editor page, ends the call with only a log line and no change to the
     * tab.
     */
    private fun navigateScriptEditor(
        tabId: String,
        url: String
    ) {

        println("PBX SCRIPT EDITOR: navigate url=$url")

        val scriptId = url.substringAfter("id=", "")
            .substringBefore("&")
            .trim()

        println("PBX SCRIPT EDITOR: scriptId=$scriptId")

        if (scriptId.isBlank()) {
            println("PBX SCRIPT EDITOR: missing script id")
            return
        }

        val page = BrowserPageManager.findPage(
            BrowserRoutes.SCRIPT_EDITOR
        )

        if (page == null) {
            println("PBX SCRIPT EDITOR: page not found")
            return
        }

        BrowserManager.openInternalPage(
            tabId = tabId,
            page = page
        )

        // Writes the full URL into tab.url so that BrowserInternalPage can find the id to pass to
        // ScriptEditorPage.
        BrowserManager.findTab(tabId)?.apply {

            internalPage = internalPage?.copy(url = url)

            this.url = url

            title = "Script Editor"

            toolbar = toolbar.copy(
                addressBarState = toolbar.addressBarState
                    .copy(url = url)
            )
        }

        println("PBX SCRIPT EDITOR: opened scriptId=$scriptId")
    }
    /**
     * SETTINGS ROUTER
     */
    private fun navigateSettings(
        tabId: String,
        url: String
    ) {

        println("PBX SETTINGS: navigateSettings url=$url")

        // The settings root is handled like any other registered page, including the blank
        // fallback. A subpage needs both a match in BrowserSettingsPageManager and a registered
        // settings root; if either is missing, the call ends without touching the tab.
        if (BrowserSettingsPageManager.isRoot(url)) {

            println("PBX SETTINGS: ROOT")

            openOrBlank(tabId, url)

            return
        }

        println("PBX SETTINGS: SUBPAGE")

        val settingsPage =
            BrowserSettingsPageManager.findPage(url)

        println("PBX SETTINGS: findPage=$settingsPage")

        if (settingsPage == null) {

            println("PBX SETTINGS: PAGE NOT FOUND")

            return
        }

        val settingsRoot =
            BrowserPageManager.findPage(
                BrowserRoutes.SETTINGS
            )

        println("PBX SETTINGS: settingsRoot=$settingsRoot")

        if (settingsRoot == null) {

            println("PBX SETTINGS: ROOT PAGE NOT FOUND")

            return
        }

        // For a subpage, the settings root page is opened, and then its internal page url is
        // replaced with the value that findPage returned. This router does not set tab.url or the
        // address bar for subpages.
        openPage(tabId, settingsRoot)

        println("PBX SETTINGS: root opened")

        BrowserManager.findTab(tabId)?.let { tab ->

            println(
                "PBX SETTINGS: BEFORE internalPage=${tab.internalPage}"
            )

            // If the tab has no internal page after the root opens, copy on null leaves it null
            // and the subpage value is dropped.
            tab.internalPage =
                tab.internalPage?.copy(
                    url = settingsPage
                )

            println(
                "PBX SETTINGS: AFTER internalPage=${tab.internalPage}"
            )
        }
    }

    /**
     * Turns the tab into a web tab that shows a fixed web address. The internal page is cleared
     * before loading, and then url, title and address bar are set directly so the toolbar shows
     * that address.
     */
    private fun navigateMarketplace(
        tabId: String,
        url: String
    ) {

        println("PBX MARKETPLACE: opening $url")

        val tab = BrowserManager.findTab(tabId)

        // A missing tab stops here, unlike navigateWeb, which still calls loadWebUrl.
        if (tab == null) {

            println(
                "PBX MARKETPLACE: tab not found tabId=$tabId"
            )

            return
        }

        /**
         * IMPORTANTE:
         * Faz a aba virar WEB real
         */
        tab.internalPage = null

        BrowserManager.loadWebUrl(
            tabId,
            "https://store.example/marketplace.html"
        )

        /**
         * Atualiza UI
         */
        tab.url =
            "https://store.example/marketplace.html"

        tab.title = "Marketplace"

        tab.toolbar =
            tab.toolbar.copy(
                addressBarState =
                    tab.toolbar.addressBarState.copy(
                        url =
                            "https://store.example/marketplace.html"
                    )
            )

        println(
            "PBX MARKETPLACE: loaded https://store.example/marketplace.html"
        )
    }
    /**
     * Páginas about:
     */
    private fun navigateAbout(
        tabId: String,
        url: String
    ) {

        // about: URLs share the registry lookup, so about:blank opens the registered blank page
        // and an unknown about: URL falls back to it.
        openOrBlank(tabId, url)
    }

    /**
     * Abre página PBX.
     */
    private fun openPage(
        tabId: String,
        page: BrowserPage
    ) {

        BrowserManager.openInternalPage(
            tabId = tabId,
            page = page
        )
    }

    /**
     * Tenta abrir pelo router.
     * Se falhar:
     * abre about:blank.
     */
    private fun openOrBlank(
        tabId: String,
        url: String
    ) {

        // The full URL is looked up as it stands. If neither it nor about:blank is registered,
        // nothing opens and nothing is logged.
        val page =
            BrowserPageManager.findPage(url)

        if (page != null) {

            openPage(tabId, page)

            return
        }

        /**
         * Registro de fallback.
         */
        val fallback =
            BrowserPageManager.findPage(
                BrowserRoutes.ABOUT_BLANK
            )

        if (fallback != null) {

            openPage(tabId, fallback)
        }
    }

// ===== HELPERS =====

    fun isInternal(url: String): Boolean {

        return url.startsWith("pbx://")
    }

    fun isAbout(url: String): Boolean {

        return url.startsWith("about:")
    }

    fun isWeb(url: String): Boolean {

        return !isInternal(url) &&
                !isAbout(url)
    }
}
