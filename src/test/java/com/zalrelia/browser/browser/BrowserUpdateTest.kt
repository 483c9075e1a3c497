/*
 * Tests the app's update check against a loopback HttpServer bound to a free port. Each test
 * writes the update URL into the "pbx_browser_update" preferences and restarts BrowserManager,
 * which fetches the JSON and moves browserUpdateState. The "/update.json" handler serves whatever
 * updateJson holds and releases one semaphore permit per request. The "/app.apk" handler blocks on
 * a latch, so a test can see Downloading before any bytes arrive. tearDown opens that latch before
 * stopping the server.
 */
package com.zalrelia.browser.browser

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.zalrelia.browser.BuildConfig
import com.zalrelia.browser.TestHost
import com.zalrelia.browser.browser.update.BrowserUpdateState
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserUpdateTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each byte is its index truncated to a byte, so values wrap every 256 and the downloaded file
     * can be compared byte for byte.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    private var updateJson = ""
    /**
     * Starts with no permits, so tryAcquire waits until the check has really fetched the body.
     */
    private val updateServed = Semaphore(0)
    /**
     * Keeps every apk request waiting; one countDown releases the current request and any later
     * ones.
     */
    private val releaseApk = CountDownLatch(1)
    /**
     * Port 0 lets the system choose a free port, which base reads back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @get:Rule
    val host = TestHost.host()

    @Before
    fun setUp() {
        server.createContext("/update.json") { exchange ->
            val body = updateJson.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            updateServed.release()
        }
        server.createContext("/app.apk") { exchange ->
            releaseApk.await()
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        // Opening the latch first lets an apk handler still blocked in await finish before the
        // server stops.
        releaseApk.countDown()
        BrowserManager.shutdown()
        server.stop(0)
    }

    /** Points the update setting at url and starts the app's check, as a new start does. */
    private fun checkAt(url: String, body: String) {
        updateJson = body
        context.getSharedPreferences("pbx_browser_update", Context.MODE_PRIVATE).edit()
            .putString("update_url", url).commit()
        // Shutting down first makes initialize run the check again with the URL just written.
        BrowserManager.shutdown()
        BrowserManager.initialize(context, smAutomationBuild = false)
    }

    private fun update(versionCode: Int) =
        """{"versionCode": $versionCode, "versionName": "9.9", "downloadUrl": "$base/app.apk"}"""

    /**
     * first(predicate) returns the earliest matching state, and the flow's current value counts;
     * withTimeout fails the test after 10 seconds.
     */
    private fun awaitState(predicate: (BrowserUpdateState) -> Boolean) = runBlocking {
        withTimeout(10_000) { BrowserManager.browserUpdateState.first(predicate) }
    }

    private fun assertStaysIdle() {
        // A fixed pause gives a background check time to publish; any state it published would
        // make value differ from Idle.
        Thread.sleep(300)
        assertEquals(BrowserUpdateState.Idle, BrowserManager.browserUpdateState.value)
    }

    @Test
    fun aNewerVersionIsRequiredDownloadedAndHandedToTheInstaller() {
        // VERSION_CODE + 1 is newer than the running build, so the check must report
        // UpdateRequired.
        checkAt("$base/update.json", update(BuildConfig.VERSION_CODE + 1))
        val required = awaitState { it is BrowserUpdateState.UpdateRequired } as BrowserUpdateState.UpdateRequired
        assertEquals("9.9", required.response.versionName)

        // A failed download returns to UpdateRequired.
        BrowserManager.startBrowserUpdateDownload("$base/missing.apk")
        assertEquals(required, awaitState { it is BrowserUpdateState.UpdateRequired })

        BrowserManager.startBrowserUpdateDownload(required.response.downloadUrl)
        // Read at once while releaseApk is still closed, so the handler has sent nothing and
        // progress is 0.
        assertEquals(BrowserUpdateState.Downloading(0), BrowserManager.browserUpdateState.value)
        releaseApk.countDown()
        val downloaded = awaitState { it is BrowserUpdateState.Downloaded } as BrowserUpdateState.Downloaded
        assertArrayEquals(apk, File(downloaded.filePath).readBytes())

        BrowserManager.installBrowserUpdate(downloaded.filePath)
        // Robolectric records each started activity, and nextStartedActivity returns the next one
        // recorded.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val name = File(downloaded.filePath).name
        // The APK is handed over from the cache directory through the app's FileProvider authority
        // as a content URI.
        assertEquals("content://com.zalrelia.browser.fileprovider/cache/$name", intent.data.toString())
        // Without the read grant the installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anEqualVersionBadJsonOrAnUnreachableServerStaysIdle() {
        // All three bodies reach the server: an equal version code, text that is not JSON, and
        // JSON with only versionCode.
        listOf(update(BuildConfig.VERSION_CODE), "not json", """{"versionCode": 99}""").forEach { body ->
            checkAt("$base/update.json", body)
            // Waiting for the body to be served means that Idle afterwards is the result of the
            // check, not a check that never ran.
            assertTrue(updateServed.tryAcquire(10, TimeUnit.SECONDS))
            assertStaysIdle()
        }

        // The socket binds a free port and closes at once, leaving a port with nothing listening.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        checkAt("http://127.0.0.1:$closedPort/update.json", update(BuildConfig.VERSION_CODE + 1))
        // There is no semaphore wait here, because this request never reaches the server.
        assertStaysIdle()
    }
}
