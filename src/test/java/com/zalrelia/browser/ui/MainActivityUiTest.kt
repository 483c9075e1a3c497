/*
 * Drives MainActivity through Compose semantics and Robolectric shadows the way a user would, then
 * checks BrowserManager, AutomationManager and the shadow WebView for the effects. Each class
 * chains TestHost's rule outside the compose rule, so host setup comes before the activity starts.
 * BrowserUpdateDialogsTest also puts a loopback update server between the two rules, so the update
 * URL is saved before MainActivity begins its check. The waitFor extension lets background work
 * finish by sleeping and idling compose until a condition holds or ten seconds pass. The splash is
 * passed by advancing the compose clock by hand.
 */
package com.zalrelia.browser.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.AutomationManagerState
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.features.BrowserFeature
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageType
import com.zalrelia.browser.ui.screens.BrowserScreen
import com.zalrelia.browser.ui.theme.PBXBrowserTheme
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Lets the main looper run (coroutines resuming on Main, the IO work they wait on) until condition holds. */
private fun ComposeTestRule.waitFor(condition: () -> Boolean) {
    // The deadline is fixed once, 10 seconds from the first call; after that, check throws
    // IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping lets worker threads progress, and waitForIdle then runs whatever they posted to
        // the main thread.
        Thread.sleep(10)
        waitForIdle()
    }
}

/** The jobs of issue 5, each driven through MainActivity (the automation build) as a user would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1024dp-h768dp")
class MainActivityUiTest {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(TestHost.host()).around(composeRule)

    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val tab get() = BrowserManager.activeTab!!
    /**
     * Both getters are re-read on each use, so they follow whichever tab is active at that moment.
     */
    private val webView get() = tab.session.runtime.currentWebView()!!

    private fun passSplash() {
        // Two seconds on the compose clock is enough to pass the splash, whose title the launch
        // test sees before and not after.
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
    }

    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = composeRule.onNodeWithContentDescription(description).performClick()
    private fun shown(text: String) = composeRule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = composeRule.onNodeWithText(text).assertDoesNotExist()

    /**
     * Waits for the built-in script this start installs (the flows hold the last test's until then), then gives it a
     * login page and [steps], so a run waits for login at once.
     */
    private fun loginScript(steps: String = "[]"): AutomationScript {
        // Only a script stored under this run's filesDir counts, because the flow may still hold
        // the previous test's script.
        composeRule.waitFor { AutomationManager.enabledScript.value?.directory?.root?.startsWith(app.filesDir) == true }
        val script = AutomationManager.enabledScript.value!!
        File(script.directory.root, "config.json").writeText("""{"loginUrl": "https://login.example/"}""")
        File(script.directory.root, "script.json").writeText("""{"steps": $steps}""")
        return script
    }

    private fun isBold(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // The unmerged tree reaches the Text node itself, whose layout result carries the applied
        // style.
        composeRule.onNodeWithText(text, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun launchShowsSplashThenStartPageAndAutomationBottomBar() {
        shown("PBX SM Automation")
        passSplash()
        gone("PBX SM Automation")
        listOf("Automation", "SM Dashboard", "Promotions", "Daily Task", "Refer", "PBX Store", "Settings", "Profile")
            .forEach(::shown)
        gone("Chat App")
        // The start page must be in a web view attached to the window, not only loaded.
        assertTrue(webView.isAttachedToWindow)
        assertEquals("https://start.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun oldWebViewShowsUpdateScreenThatRechecks() {
        // Reporting an old WebView version makes the app show the update screen instead of the
        // browser.
        TestHost.setWebViewVersion("100.0.4896.127")
        passSplash()
        shown("Current version: 100.0.4896.127")
        shown("Provider: com.google.android.webview")
        click("Update WebView")
        val intent = shadowOf(composeRule.activity.application).nextStartedActivity
        // Update WebView opens the store page for the provider package that the screen names.
        assertEquals("market://details?id=com.google.android.webview", intent.dataString)
        shown("Please update Android WebView, then return to PBX Browser and press Continue.")
        // The screen offers no Cancel, so the user cannot dismiss it while the WebView is
        // outdated.
        gone("Cancel")
        click("Continue")
        shown("WebView is still outdated. Please update Android WebView to version 124 or newer.")
        // A null version stands for no WebView at all, which changes the message to the
        // unavailable one.
        TestHost.setWebViewVersion(null)
        click("Continue")
        shown("Android WebView is unavailable. Please install or enable a supported WebView provider.")
        shown("Update Android WebView")
        // Even with no WebView, the activity stays open and the user is not sent away.
        assertFalse(composeRule.activity.isFinishing)
    }

    @Test
    fun backTwiceWithinTwoSecondsFinishes() {
        passSplash()
        val activity = composeRule.activity
        val back = { composeRule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() } }
        // Five seconds of looper time first, so the presses below start from a quiet state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        back()
        assertFalse(activity.isFinishing)
        // After 2.5 seconds the first press's two-second window has lapsed, so the next press only
        // arms it again; the third press, made at once, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bottomBarOpensModulesAndRunsAutomation() {
        passSplash()
        loginScript()
        click("SM Dashboard")
        assertEquals("https://smdashboard.appsite.example/", shadowOf(webView).lastLoadedUrl)
        // The selected bar item is drawn in bold and the others are not.
        assertTrue(isBold("SM Dashboard"))
        assertFalse(isBold("Promotions"))

        click("Automation")
        shown("▶")
        shown("←")
        gone("📜")
        gone("⚙")
        click("▶")
        // The script's loginUrl makes the run stop at LOGIN_REQUIRED, and ▶ turns into ■.
        composeRule.waitFor { AutomationManager.state.value == AutomationManagerState.LOGIN_REQUIRED }
        shown("■")
        click("■")
        assertEquals(AutomationManagerState.STOPPED, AutomationManager.state.value)
        assertEquals("https://dashboard.example/", tab.url)
        shown("▶")
        click("←")
        gone("▶")
        shown("SM Dashboard")
    }

    @Test
    fun loginRouteOpensLoginTabContinuesAndStops() {
        passSplash()
        val script = loginScript("""[{"action": "open", "url": "pbx://about"}]""")
        val automationTab = tab
        // The run is started on the UI thread once it is idle, then the test waits until it asks
        // for login.
        val startRun = {
            composeRule.runOnIdle { AutomationManager.start(automationTab) }
            composeRule.waitFor { AutomationManager.state.value == AutomationManagerState.LOGIN_REQUIRED }
        }
        startRun()
        click("Open login page")
        assertEquals("https://login.example/", tab.url)
        // Opening the login page adds a second tab and makes it active.
        assertEquals(2, BrowserManager.tabUiStates().size)
        gone("Login required")

        // The login tab's ← leads back to the run's tab, where Continue shows again.
        click("←")
        assertEquals(automationTab, tab)
        click("Continue")
        composeRule.waitFor { AutomationManager.state.value == AutomationManagerState.STOPPED }
        gone("Login required")
        assertEquals("pbx://about", automationTab.url)
        assertTrue(AutomationManager.isLoggedIn(script.id))

        // Logging out clears that mark, so the next run asks for login again.
        AutomationManager.logout(script.id)
        startRun()
        click("Stop")
        assertEquals(AutomationManagerState.STOPPED, AutomationManager.state.value)
        gone("Login required")
    }

    @Test
    fun internalPagesShowSidebarAndBottomBarToggle() {
        // SIDEBAR is stored for the automation build before the splash is passed.
        BrowserFeatureRepository(app, smAutomationBuild = true).setEnabled(BrowserFeature.SIDEBAR, true)
        passSplash()
        composeRule.runOnIdle { BrowserRouter.navigate(tab.id, "pbx://about") }
        clickIcon("Expand sidebar")
        shown("Bookmarks")
        clickIcon("Collapse sidebar")
        gone("Bookmarks")
        clickIcon("Hide sidebar")
        // Hiding removes the sidebar's controls entirely, not just its expanded part.
        composeRule.onNodeWithContentDescription("Expand sidebar").assertDoesNotExist()
        clickIcon("Show sidebar")
        clickIcon("Settings")
        assertEquals(BrowserPageType.SETTINGS, tab.internalPage?.type)

        // The automation build keeps its bar; the ordinary browser build lets the toggle hide it.
        composeRule.runOnIdle { BrowserRouter.navigate(tab.id, "pbx://about") }
        clickIcon("Hide bottom bar")
        // In the automation build the toggle leaves the bar in place.
        shown("SM Dashboard")
        composeRule.runOnUiThread {
            // Swapping in the ordinary build's screen in the same activity tests its toggle
            // without a second launch.
            composeRule.activity.setContent { PBXBrowserTheme { BrowserScreen(smAutomationBuild = false) } }
        }
        clickIcon("Hide bottom bar")
        gone("SM Dashboard")
        clickIcon("Show bottom bar")
        shown("SM Dashboard")
    }

    @Test
    fun toolbarEditsAddressNavigatesAndShowsProgress() {
        // ADDRESS_BAR is enabled so the toolbar shows an editable address field.
        BrowserFeatureRepository(app, smAutomationBuild = true).setEnabled(BrowserFeature.ADDRESS_BAR, true)
        passSplash()
        composeRule.onNode(hasSetTextAction()).assertTextEquals("https://start.example/")
        composeRule.onNode(hasSetTextAction()).performClick()
        composeRule.onNodeWithContentDescription("Cancel").assertExists()
        composeRule.onNode(hasSetTextAction()).performTextReplacement("example.org")
        composeRule.onNode(hasSetTextAction()).performImeAction()
        assertEquals("https://example.org", shadowOf(webView).lastLoadedUrl)
        composeRule.onNodeWithContentDescription("Cancel").assertDoesNotExist()

        // Robolectric's WebView loads nothing, so the test calls the app's clients itself to
        // report history and loading.
        val client = webView.webViewClient
        composeRule.runOnIdle {
            shadowOf(webView).pushEntryToHistory("https://a.example/")
            shadowOf(webView).pushEntryToHistory("https://b.example/")
            // With two pushed entries and a visit reported, Back becomes usable; after going back,
            // reporting a.example makes Forward usable.
            client.doUpdateVisitedHistory(webView, "https://b.example/", false)
        }
        clickIcon("Back")
        composeRule.runOnIdle { client.doUpdateVisitedHistory(webView, "https://a.example/", false) }
        clickIcon("Forward")
        clickIcon("Action")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // A progress of 40 out of 100 shows as 0.4 in the range 0 to 1.
        val progress = hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f))
        composeRule.runOnIdle {
            client.onPageStarted(webView, "https://a.example/", null)
            webView.webChromeClient!!.onProgressChanged(webView, 40)
        }
        composeRule.onNode(progress).assertExists()
        // While a page is loading, Action does not reload, so the count stays at 1.
        clickIcon("Action")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        composeRule.runOnIdle { client.onPageFinished(webView, "https://a.example/") }
        // Once the page finishes, the progress bar is removed.
        composeRule.onNode(progress).assertDoesNotExist()
    }
}

/** Job 8: the update dialogs, with the update served on loopback before MainActivity starts. */
@RunWith(AndroidJUnit4::class)
class BrowserUpdateDialogsTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Opens once the first half of the package has been flushed; finishDownload holds back the
     * second half.
     */
    private val halfSent = CountDownLatch(1)
    private val finishDownload = CountDownLatch(1)
    private val composeRule = createAndroidComposeRule<MainActivity>()

    private val updateServer = object : ExternalResource() {
        override fun before() {
            val base = "http://127.0.0.1:${server.address.port}"
            server.createContext("/update.json") { exchange ->
                val body = """{"versionCode": 999, "versionName": "9.9", "downloadUrl": "$base/app.apk"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Half the package, then a pause until the test has seen the download dialog.
            server.createContext("/app.apk") { exchange ->
                exchange.sendResponseHeaders(200, 2_000)
                exchange.responseBody.use { out ->
                    out.write(ByteArray(1_000))
                    out.flush()
                    halfSent.countDown()
                    // The wait is bounded, so the handler ends within 10 seconds even if the latch
                    // is never opened.
                    finishDownload.await(10, TimeUnit.SECONDS)
                    out.write(ByteArray(1_000))
                }
            }
            server.start()
            // Mode 0 is MODE_PRIVATE; this rule runs before composeRule, so the URL is saved
            // before the app's start-up check reads it.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("pbx_browser_update", 0)
                .edit().putString("update_url", "$base/update.json").commit()
        }

        override fun after() = server.stop(0)
    }

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(TestHost.host()).around(updateServer).around(composeRule)

    @Test
    fun updateDialogsDownloadAndInstall() {
        composeRule.mainClock.advanceTimeBy(2_000)
        // The served versionCode of 999 brings up the Update required dialog, with the served
        // versionName in its text.
        composeRule.waitFor { composeRule.onAllNodesWithText("Update required").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("PBX Browser 9.9 is available. Update to continue.").assertExists()
        composeRule.onNodeWithText("Update").performClick()
        assertTrue(halfSent.await(10, TimeUnit.SECONDS))
        // 1,000 of the 2,000 declared bytes gives 50% while the handler is paused.
        composeRule.waitFor { composeRule.onAllNodesWithText("50%").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Downloading update").assertExists()
        finishDownload.countDown()
        composeRule.waitFor { composeRule.onAllNodesWithText("Install").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Install").performClick()
        val intent = shadowOf(composeRule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }
}
