/*
 * Drives AutomationManager end to end on a real BrowserManager tab. setUp installs and enables
 * package job6, and each test rewrites its script.json and config.json in the installed directory
 * before calling start. start returns while the run goes on in the background. Results are read
 * back by polling the manager's state and executionResult while idling the main looper, and by
 * reading the newest run log in the package's logs folder. The tests cover step logging, failures,
 * stop, login gating and resuming after login.
 */
package com.zalrelia.browser.automation.runtime

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.AutomationManagerState
import com.zalrelia.browser.automation.runtime.ScriptExecutionController.ExecutionStartResult
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.tab.BrowserTab
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6 of issue 3: runs of an installed, enabled package on a BrowserManager tab. */
@RunWith(RobolectricTestRunner::class)
class ScriptExecutionTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var tab: BrowserTab
    private lateinit var root: File
    private val state get() = AutomationManager.state.value

    @get:Rule
    val host = TestHost.host()

    @Before
    fun setUp() {
        BrowserManager.initialize(context, smAutomationBuild = false)
        tab = BrowserManager.activeTab!!
        val pbx = TestHost.writePbx(
            File(context.cacheDir, "job6.pbx"),
            "manifest.json" to """{"id":"job6","name":"Job Six","version":"1.0","author":"t","source":"IMPORTED"}""",
            "script.json" to """{"steps":[]}""",
            "config.json" to "{}"
        )
        runBlocking {
            AutomationManager.initialize(context)
            // Keeps the installed directory's root, because start and lastLog read and write files
            // under it.
            root = AutomationManager.installPackage(pbx).directory!!.root
            assertTrue(AutomationManager.enable("job6"))
        }
    }

    /**
     * Overwrites the installed copies of both files, so each start runs the steps given here
     * instead of those from the package.
     */
    private fun start(steps: String, config: String = "{}") {
        File(root, "script.json").writeText("""{"steps":$steps}""")
        File(root, "config.json").writeText(config)
        assertTrue(AutomationManager.start(tab))
    }

    /** Runs the main looper (open and js steps post to it) until [done] or 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun awaitResult(): ExecutionStartResult {
        // Waits until the state has left RUNNING and a result has also been set, so the value
        // below is read only after the run has ended.
        waitFor { state != AutomationManagerState.RUNNING && AutomationManager.executionResult.value != null }
        return AutomationManager.executionResult.value!!
    }

    /**
     * Takes the newest log as the greatest file name, so this relies on log names sorting in run
     * order. maxBy throws if the folder holds no files.
     */
    private fun lastLog(): String = File(root, "logs").listFiles()!!.maxBy { it.name }.readText()

    @Test
    fun startRunsTheStepsOnTheTabAndLogsEachWhileLoggingIsOn() {
        val webView = tab.session.runtime.requireWebView(context)
        start("""[{"action":"open","url":"https://example.test/job6"},{"action":"wait","ms":20},{"action":"js","code":"document.title"}]""")
        // start has already returned while the steps are still going, so the state is RUNNING
        // here.
        assertEquals(AutomationManagerState.RUNNING, state)
        assertEquals(ExecutionStartResult.Success, awaitResult())
        assertEquals(AutomationManagerState.STOPPED, state)
        assertEquals("https://example.test/job6", tab.url)
        // The requireWebView call at the top is what gives this tab a WebView, and the js step's
        // code is what reaches it.
        assertEquals("document.title", shadowOf(webView).lastEvaluatedJavascript)
        val log = lastLog()
        listOf("AUTOMATION RUN STARTED", "SCRIPT ID: job6", "STEP 1", "STEP 3", "RESULT: Success").forEach {
            assertTrue(it, log.contains(it))
        }

        runBlocking { AutomationManager.setAutomationLogging("job6", false) }
        start("""[{"action":"wait","ms":1}]""")
        assertEquals(ExecutionStartResult.Success, awaitResult())
        // With logging off the run still writes a new log file, but that file has no per-step
        // lines. An old log would still contain STEP, so this also shows that a new file was
        // written.
        assertFalse(lastLog().contains("STEP"))
    }

    @Test
    fun badStepsAndStopEndTheRunWithFailure() {
        val url = tab.url
        start("""[{"action":"wait","ms":1},{"action":"fly"}]""")
        // Steps are numbered from 1, so the unknown action in the second element is reported as
        // Step 2.
        assertEquals(ExecutionStartResult.Failure("Step 2: unknown action: fly"), awaitResult())
        assertTrue(lastLog().contains("RESULT: Failure(message=Step 2: unknown action: fly)"))
        start("[1]")
        // An element that is not an object makes parsing the whole script.json fail.
        assertTrue((awaitResult() as ExecutionStartResult.Failure).message.startsWith("Invalid script.json"))
        start("""[{"action":"open"}]""")
        assertEquals(ExecutionStartResult.Failure("Step 1: open needs a url"), awaitResult())
        start("""[{"action":"js","code":"1"}]""")
        // Nothing in this test calls requireWebView, so the js step finds no WebView.
        assertEquals(ExecutionStartResult.Failure("Step 1: the tab has no WebView"), awaitResult())

        // stop() once the run has its runtime: the state is STOPPED at once and the open step never runs.
        start("""[{"action":"wait","ms":300},{"action":"open","url":"https://example.test/late"}]""")
        waitFor { AutomationManager.activeExecutionController != null }
        assertTrue(AutomationManager.stop())
        assertEquals(AutomationManagerState.STOPPED, state)
        waitFor { lastLog().contains("RESULT: Failure(message=Stopped)") }
        assertEquals(url, tab.url)
    }

    @Test
    fun aRunThatThrowsOrIsStoppedAtOnceEndsWithoutTouchingTheNextRun() {
        // A session file cut short: the login check throws, and the run ends with Failure.
        File(root, "session/session.json").writeText("")
        start("[]", """{"loginUrl":"https://login.example.test/"}""")
        assertTrue(awaitResult() is ExecutionStartResult.Failure)
        // A thrown error still leaves the manager STOPPED, not RUNNING or LOGIN_REQUIRED.
        assertEquals(AutomationManagerState.STOPPED, state)

        // stop() right after start(): that run ends at once, and its end leaves the next run (waiting for login) be.
        val next = TestHost.writePbx(
            File(context.cacheDir, "next.pbx"),
            "manifest.json" to """{"id":"next","name":"Next","version":"1","author":"t","source":"IMPORTED"}""",
            "script.json" to """{"steps":[]}""",
            "config.json" to """{"loginUrl":"https://login.example.test/"}"""
        )
        // The default config has no loginUrl, so this run goes straight to its two 200 ms waits.
        start("""[{"action":"wait","ms":200},{"action":"wait","ms":200}]""")
        assertTrue(AutomationManager.stop())
        runBlocking { AutomationManager.installPackage(next); AutomationManager.enable("next") }
        assertTrue(AutomationManager.start(tab))
        waitFor { state == AutomationManagerState.LOGIN_REQUIRED }
        // 800 ms outlasts the stopped run's 400 ms of waits. Any late end of that run would have
        // happened by now, and it would have changed the state if it touched the new run.
        Thread.sleep(800)
        assertEquals(AutomationManagerState.LOGIN_REQUIRED, state)
        assertTrue(lastLog().contains("RESULT: Failure(message=Stopped)"))
    }

    @Test
    fun loginUrlAsksForLoginAndResumeMarksTheSessionAndRuns() {
        val config = """{"loginUrl":"https://login.example.test/"}"""
        val steps = """[{"action":"open","url":"https://example.test/after-login"}]"""
        start(steps, config)
        // With a loginUrl and no marked session, the run stops for login before any script step.
        assertEquals(ExecutionStartResult.LoginRequired("https://login.example.test/"), awaitResult())
        assertEquals(AutomationManagerState.LOGIN_REQUIRED, state)
        assertEquals("https://login.example.test/", AutomationManager.activeExecutionController!!.loginUrl)
        assertFalse(AutomationManager.isLoggedIn("job6"))
        assertFalse(tab.url.contains("after-login"))

        // Called on an IO thread because it returns only when the resumed run ends. That run's
        // open step needs the main looper, which waitFor idles on this thread.
        val resumed = CoroutineScope(Dispatchers.IO).async { AutomationManager.resumeAfterLogin() }
        waitFor { resumed.isCompleted }
        assertEquals(ExecutionStartResult.Success, runBlocking { resumed.await() })
        assertEquals(AutomationManagerState.STOPPED, state)
        assertEquals("https://example.test/after-login", tab.url)
        assertTrue(AutomationManager.isLoggedIn("job6"))

        val sessionFile = File(root, "session/session.json")
        // Reads sessionId and deviceId from the session file so they can be compared across
        // logout.
        val ids = { Json.parseToJsonElement(sessionFile.readText()).jsonObject.let { it["sessionId"] to it["deviceId"] } }
        val before = ids()
        assertTrue(AutomationManager.logout("job6"))
        assertFalse(AutomationManager.isLoggedIn("job6"))
        assertFalse(AutomationManager.logout("job6"))
        // Logout clears the logged-in mark but leaves both ids in session.json as they were.
        assertEquals(before, ids())
        start(steps, config)
        assertTrue(awaitResult() is ExecutionStartResult.LoginRequired)
    }
}
