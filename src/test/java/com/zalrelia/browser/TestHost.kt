package com.zalrelia.browser

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.browser.BrowserManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part in tests: the device's WebView provider, and a new process's state for the app-lifetime singletons
 * (Robolectric keeps them between the tests of one run).
 */
object TestHost {

    /** Installs a WebView provider of [versionName] as the device would; null removes it. */
    fun setWebViewVersion(versionName: String?) {
        ShadowWebView.setCurrentWebViewPackage(
            versionName?.let { name ->
                PackageInfo().apply {
                    packageName = "com.google.android.webview"
                    this.versionName = name
                }
            }
        )
    }

    /**
     * Forgets the database and the managers' state, as a process restart would, and points the browser update check
     * at a closed loopback port, so that no test leaves this machine.
     */
    fun resetSingletons() {
        AutomationManager.stop()
        AutomationManager::class.java.getDeclaredField("initialized").apply {
            isAccessible = true
            setBoolean(AutomationManager, false)
        }
        AutomationDatabaseProvider.clearForTest()
        BrowserManager.shutdown()
        // FileProvider keeps its roots per authority; a new process would read the new files folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { field ->
            (field.get(null) as MutableMap<*, *>).clear()
        }
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("pbx_browser_update", Context.MODE_PRIVATE)
            .edit().putString("update_url", "http://127.0.0.1:9/update.json").commit()
    }

    /** Writes [file] as a .pbx package (a zip) holding [entries], path to text. */
    fun writePbx(file: File, vararg entries: Pair<String, String>): File = file.also {
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (path, text) ->
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }

    /**
     * A rule for each test (outside MainActivity's): a new process with a WebView of [versionName]. Afterwards the main
     * looper runs what is queued, since Robolectric drops it between tests and Compose's main dispatcher would then
     * wait for it in every later test.
     */
    fun host(versionName: String? = "124.0.6367.82"): TestRule = object : ExternalResource() {
        override fun before() {
            resetSingletons()
            setWebViewVersion(versionName)
        }

        override fun after() {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
