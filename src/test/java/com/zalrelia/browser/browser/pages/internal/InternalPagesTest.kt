package com.zalrelia.browser.browser.pages.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrelia.browser.MainActivity
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.AutomationManagerState
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.runtime.ScriptSessionManager
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.features.BrowserFeature
import com.zalrelia.browser.browser.features.BrowserFeatureRepository
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarItem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Each internal page opened through BrowserRouter in the running app. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h3000dp")
class InternalPagesTest {
    /**
     * Not a rule by itself; the RuleChain below places it inside TestHost.host().
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(TestHost.host()).around(compose)

    private val app get() = compose.activity.applicationContext
    /**
     * Asserted non-null, since every test relies on the activity having an active tab.
     */
    private val tab get() = BrowserManager.activeTab!!
    /**
     * A getter, so each poll re-reads the current installed list.
     */
    private val scripts get() = AutomationManager.installedScripts.value.map { it.id }

    @Before
    fun start() {
        // Moves the compose clock past the start-up splash so the pages can render.
        compose.mainClock.advanceTimeBy(3_000)
        // The flows hold the last test's scripts until this start has installed the built-in one.
        until { AutomationManager.installedScripts.value.any { it.directory.root.startsWith(app.filesDir) } }
    }

    @Test
    fun automationPageManagesPackages() {
        // A 60-second wait step keeps a started run alive, so Start can mark the tab as an
        // automation tab before Stop ends the run.
        install("alpha", """{"steps": [{"action": "wait", "ms": 60000}]}""")
        open("pbx://automation")
        // The card is found by the name install gives it ("alpha name") together with its click
        // action.
        val card = hasText("alpha name") and hasClickAction()
        // Limiting matches to the card's children picks that card's own switch and icons.
        fun inCard(matcher: SemanticsMatcher) = compose.onNode(matcher and hasParent(card))

        inCard(isToggleable()).performClick()
        until { AutomationManager.enabledScript.value?.id == "alpha" }
        click("Start")
        assertTrue(AutomationManager.isAutomationTab(tab.id))
        click("Stop")
        assertEquals(AutomationManagerState.STOPPED, AutomationManager.state.value)

        // Clicking the card body, not one of its icons, routes to the details page for that id.
        compose.onNode(card).performClick()
        assertEquals("pbx://automation-details?id=alpha", tab.url)
        open("pbx://automation")
        inCard(hasContentDescription("Edit")).performClick()
        assertEquals("pbx://script-editor?id=alpha", tab.url)
        open("pbx://automation")

        // Marking the session logged in gives the Logout icon a session to end; once confirmed,
        // isLoggedIn must be false.
        ScriptSessionManager(AutomationManager.installedScripts.value.first { it.id == "alpha" }.directory.root).markLoggedIn()
        inCard(hasContentDescription("Logout")).performClick()
        compose.onNodeWithText("Its session ID", substring = true).assertExists()
        click("Logout")
        assertFalse(AutomationManager.isLoggedIn("alpha"))

        // The document the pickers hand over, kept in a file.
        val document = Uri.parse("content://documents/saved.pbx")
        val saved = File(app.cacheDir, "saved.pbx")
        // Both suppliers use one file, so the bytes Export writes are the bytes Import later
        // reads.
        shadowOf(compose.activity.contentResolver).registerOutputStreamSupplier(document) { saved.outputStream() }
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(document) { saved.inputStream() }
        inCard(hasContentDescription("Export")).performClick()
        pick(document)
        // The toast appears only after the export has run, so the check polls for it.
        until { ShadowToast.getTextOfLatestToast() == "Automation exported" }

        inCard(hasContentDescription("Uninstall")).performClick()
        compose.onNodeWithText("Uninstall Automation?").assertExists()
        click("Uninstall")
        until { "alpha" !in scripts }

        click("Import Script")
        pick(document)
        // Importing the exported document brings back the same id, which shows the export
        // round-trips.
        until { "alpha" in scripts }
        compose.onNode(card).assertExists()

        click("Build Script")
        assertEquals("pbx://script-builder", tab.url)
    }

    @Test
    fun detailsPageShowsAndChangesOneScript() {
        install("alpha")
        val root = AutomationManager.installedScripts.value.first { it.id == "alpha" }.directory.root
        ScriptSessionManager(root).markLoggedIn()
        open("pbx://automation-details?id=alpha")
        // Several labels come from install's manifest: name "alpha name" and source MARKETPLACE;
        // Disabled because installing alone does not enable it.
        listOf("Script Information", "Name: alpha name", "Status: Disabled", "Files & Storage", "Execution Logs",
            "Logged in", "Package Information", "Source: MARKETPLACE", "Package valid", "Danger Zone").forEach {
            compose.onNodeWithText(it).assertExists()
        }

        switchBeside("Enabled").performClick()
        until { AutomationManager.enabledScript.value?.id == "alpha" }
        switchBeside("Logging").performClick()
        until { AutomationManager.getAutomationSettings("alpha")?.loggingEnabled == false }
        // A size of "0" is refused with a message containing "Refused"; replacing it with 250 is
        // accepted and stored as downloadFileSizeMb.
        compose.onNode(hasSetTextAction()).performTextInput("0")
        click("Apply")
        until { compose.onAllNodes(hasText("Refused", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("250")
        click("Apply")
        until { AutomationManager.getAutomationSettings("alpha")?.downloadFileSizeMb == 250 }

        click("Start Automation")
        // install's default script has no steps, so a started run ends and the state returns to
        // STOPPED.
        until { AutomationManager.state.value == AutomationManagerState.STOPPED }

        click("Logout")
        // Once the dialog is open, two nodes read "Logout", so the one inside the dialog is
        // chosen.
        compose.onNode(hasText("Logout") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Not logged in").assertExists()
        assertFalse(ScriptSessionManager(root).isLoggedIn())

        // An unknown id shows a not-found message, and its Back leads to the automation list.
        open("pbx://automation-details?id=missing")
        compose.onNodeWithText("Automation not found: missing").assertExists()
        compose.onNode(hasContentDescription("Back")).performClick()
        assertEquals("pbx://automation", tab.url)
    }

    @Test
    fun settingsGroupsSwitchAndSaveFeatures() {
        open("pbx://settings")
        listOf("Global UI", "Bottom Bar", "SM Automation", "V2 Features").forEach { compose.onNodeWithText(it).assertExists() }
        click("Bottom Bar")
        assertEquals("pbx://settings/bottom-bar", tab.internalPage?.url)
        // The automation build's switches show its bar: one switch off leaves the others as they were.
        switchBeside("Chat").assertIsOff()
        switchBeside("Refer").assertIsOn().performClick()
        // Recreating the activity rebuilds the bar from the saved switches; the clock advance
        // passes the splash again.
        compose.activityRule.scenario.recreate()
        compose.mainClock.advanceTimeBy(3_000)
        open("https://start.example/")
        listOf("Automation", "SM Dashboard", "Promotions", "Daily Task", "PBX Store", "Settings", "Profile")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Refer is gone after being switched off, while Chat App and Video were off to begin with.
        listOf("Refer", "Chat App", "Video").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        open("pbx://settings/bottom-bar")

        val before = tab.internalPage
        // An unknown settings sub-route leaves the current internal page unchanged.
        open("pbx://settings/unknown")
        assertEquals(before, tab.internalPage)
    }

    @Test
    fun scriptBuilderCreatesAndEditorSaves() {
        open("pbx://script-builder")
        compose.onNode(hasSetTextAction()).performTextInput("My Script")
        click("Create")
        // The builder derives the id my_script from "My Script", and the editor route carries it.
        until { tab.url == "pbx://script-editor?id=my_script" }
        val script = AutomationManager.installedScripts.value.first { it.id == "my_script" }
        assertEquals(ScriptSource.BUILDER, script.source)
        assertTrue(script.isValid())
        // getAll is called inside runBlocking, and the builder history must hold exactly the one
        // name entered.
        val history = runBlocking { AutomationDatabaseProvider.builderHistoryDao(app).getAll() }
        assertEquals(listOf("My Script"), history.map { it.name })

        val file = File(script.directory.root, "script.json")
        // A newly built script starts with an empty steps array.
        compose.onNode(hasSetTextAction()).assert(hasText("{\"steps\": []}"))
        // "[1]" is valid JSON but an array, so Save refuses it and the file keeps its earlier
        // text.
        compose.onNode(hasSetTextAction()).performTextReplacement("[1]")
        click("Save")
        compose.onNodeWithText("must be a JSON object", substring = true).assertExists()
        assertEquals("{\"steps\": []}", file.readText())
        val steps = """{"steps": [{"action": "open", "url": "pbx://about"}]}"""
        compose.onNode(hasSetTextAction()).performTextReplacement(steps)
        click("Save")
        until { file.readText() == steps }
        runBlocking { AutomationManager.enable("my_script") }
        assertTrue(AutomationManager.start(tab))
        until { tab.url == "pbx://about" }

        open("pbx://script-builder")
        // Each name fails one check: a duplicate of the script just created, a name of punctuation
        // only, and a blank name.
        mapOf("My Script" to "already exists", "!!!" to "Invalid script name", " " to "Enter a script name").forEach { (name, error) ->
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            click("Create")
            until { compose.onAllNodes(hasText(error, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        // The builder lists created scripts as id and version; clicking one opens its editor.
        click("my_script · v1.0.0")
        assertEquals("pbx://script-editor?id=my_script", tab.url)
    }

    @Test
    fun developerPageSwitchesFeaturesAndReloads() {
        // Taken before leaving the page, so the reload below is counted on this tab's web view.
        val webView = tab.session.runtime.currentWebView()!!
        open("pbx://developer")
        // The second switch of the developer page is Sidebar, off in the automation build.
        compose.onAllNodes(isToggleable())[1].performClick()
        // A fresh repository reads the stored setting, which shows the switch saved SIDEBAR as
        // enabled.
        assertTrue(BrowserFeatureRepository(app, smAutomationBuild = true).isEnabled(BrowserFeature.SIDEBAR))
        // Clicked through its action: the automation build's bottom bar covers the page's foot.
        compose.onNodeWithText("Reload").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun smallPagesShowTheirContent() {
        open("about:blank")
        click("YT")
        // Shortcuts on the blank page and the new-tab page load their site into the current tab.
        assertEquals("https://www.youtube.com", tab.url)
        open("pbx://newtab")
        compose.onNodeWithText("Pinned").assertExists()
        click("IG")
        assertEquals("https://www.instagram.com", tab.url)

        // The entry pushed into the shadow WebView's history is what the history page lists.
        shadowOf(tab.session.runtime.currentWebView()!!).pushEntryToHistory("https://history.example/")
        open("pbx://history")
        click("https://history.example/")
        assertEquals("https://history.example/", tab.url)

        open("pbx://about")
        listOf("Version: 1.0 (1)", "Flavor: smAutomation", "WebView provider: com.google.android.webview",
            "WebView version: 124.0.6367.82").forEach { compose.onNodeWithText(it).assertExists() }

        open("pbx://profile")
        // Polled, because the profile route ends on the bottom bar's profile URL only after a
        // moment.
        until { tab.url == BrowserBottomBarItem.SM_PROFILE.url }
        open("pbx://downloads")
        compose.onNodeWithText("No downloads yet").assertExists()
        open("pbx://bookmarks")
        compose.onNodeWithText("No bookmarks yet").assertExists()
    }

    private fun open(route: String) {
        BrowserRouter.navigate(tab.id, route)
        // waitForIdle lets composition show the new page before any assertion runs.
        compose.waitForIdle()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun switchBeside(text: String) = compose.onNode(isToggleable() and hasText(text))

    /**
     * Idling the main looper on each poll runs work posted to Main, not only composition; the wait
     * fails after 10 seconds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Answers the document picker the page launched with [uri]. */
    private fun pick(uri: Uri) {
        val activity = shadowOf(compose.activity)
        var request: Intent? = null
        // The page launches the picker after the click, so this polls until a request exists, then
        // keeps it so receiveResult can answer it.
        until { request = activity.nextStartedActivityForResult?.intent; request != null }
        // Returns RESULT_OK with the document URI as data, the way a picker would.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Installs a valid package [id] through AutomationManager, as a marketplace .pbx. */
    private fun install(id: String, script: String = """{"steps": []}""") {
        // The manifest gives the package the name "$id name" and source MARKETPLACE, which the
        // page assertions rely on.
        val file = TestHost.writePbx(
            File(app.cacheDir, "$id.pbx"),
            "manifest.json" to """{"id": "$id", "name": "$id name", "version": "1", "author": "tester", "source": "MARKETPLACE"}""",
            "script.json" to script,
            "config.json" to "{}"
        )
        // installPackage runs inside runBlocking, and its result must report success.
        assertTrue(runBlocking { AutomationManager.installPackage(file) }.success)
    }
}
