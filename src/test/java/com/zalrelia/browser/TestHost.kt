package com.zalrelia.browser

import android.content.pm.PackageInfo
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.browser.BrowserManager
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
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

    /** Forgets the database and the managers' state, as a process restart would. */
    fun resetSingletons() {
        AutomationManager.stop()
        AutomationManager::class.java.getDeclaredField("initialized").apply {
            isAccessible = true
            setBoolean(AutomationManager, false)
        }
        AutomationDatabaseProvider.clearForTest()
        BrowserManager.shutdown()
    }

    /** A rule for before MainActivity starts: a new process with a WebView of [versionName]. */
    fun host(versionName: String? = "124.0.6367.82"): TestRule = object : ExternalResource() {
        override fun before() {
            resetSingletons()
            setWebViewVersion(versionName)
        }
    }
}
