package com.zalrelia.browser

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.webview.WebViewVersionManager
import com.zalrelia.browser.ui.screens.BrowserScreen
import com.zalrelia.browser.ui.screens.webviewupdate.WebViewUpdateRoute
import com.zalrelia.browser.ui.splash.PBXSplashScreen
import com.zalrelia.browser.ui.theme.PBXBrowserTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Whether this is an automation build. Always on in this build.
     */
    private val smAutomationBuild: Boolean
        get() = BuildConfig.SM_AUTOMATION_BUILD

    /** Timestamp of the most recent back press. Used to implement
     *  double-back-to-exit in smAutomation builds. */
    private var lastBackPressTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen must be installed before super.onCreate, or it does not take
        // over the launch theme.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        AutomationManager.registerScreenWindow(window)

        // Create app-lifetime browser components before the first frame is composed.
        BrowserManager.initialize(applicationContext, smAutomationBuild)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (smAutomationBuild) {
                        // Monotonic clock, unaffected by wall-clock changes.
                        val now = SystemClock.elapsedRealtime()
                        // A second press within the window finishes the activity. For example,
                        // presses at 10_000 and 11_500 ms differ by 1_500, which is at most 2_000,
                        // so the activity exits.
                        if (now - lastBackPressTime <= DOUBLE_BACK_EXIT_INTERVAL) {
                            finish()
                        } else {
                            lastBackPressTime = now
                        }
                        // In automation builds, back never steps through WebView history.
                        return
                    }
                    val activeTab = BrowserManager.activeTab
                    val webView = activeTab?.session?.runtime?.currentWebView()
                    if (webView != null && webView.canGoBack()) {
                        // activeTab is non-null here, because webView was reached through it.
                        BrowserManager.goBack(activeTab!!.id)
                    } else {
                        finish()
                    }
                }
            }
        )

        // lifecycleScope cancels this when the activity is destroyed. Initialization may still be
        // running while content is composed.
        lifecycleScope.launch {
            AutomationManager.initialize(applicationContext)
        }

        enableEdgeToEdge()
        setContent {
            PBXBrowserTheme {
                var showSplash by remember { mutableStateOf(true) }

                if (showSplash) {
                    PBXSplashScreen(smAutomationBuild = smAutomationBuild) {
                        showSplash = false
                    }
                } else {
                    PBXApp(smAutomationBuild = smAutomationBuild)
                }
            }
        }
    }

    /**
     * Teardown runs in the reverse order of the setup in onCreate, with super called last.
     */
    override fun onDestroy() {
        AutomationManager.unregisterScreenWindow()
        BrowserManager.shutdown()
        super.onDestroy()
    }

    private companion object {
        /**
         * Milliseconds, compared against elapsedRealtime.
         */
        const val DOUBLE_BACK_EXIT_INTERVAL = 2_000L
    }
}

@Composable
fun PBXApp(smAutomationBuild: Boolean) {
    val context = LocalContext.current
    // Null when the context is not an Activity; continuing from the update screen then does nothing.
    val activity = context as? Activity

    // Gate the entire browser UI behind a WebView version check,
    // evaluated once on first composition.
    val versionInfo = remember { WebViewVersionManager.check(context) }

    // Only UPDATE_REQUIRED and UNAVAILABLE keep the browser closed.
    when (versionInfo.status) {
        WebViewVersionManager.Status.SUPPORTED -> {
            BrowserScreen(smAutomationBuild = smAutomationBuild)
        }
        WebViewVersionManager.Status.UPDATE_RECOMMENDED -> {
            // Outdated but still usable: open the browser as usual.
            BrowserScreen(smAutomationBuild = smAutomationBuild)
        }
        WebViewVersionManager.Status.UPDATE_REQUIRED,
        WebViewVersionManager.Status.UNAVAILABLE -> {
            // Continuing once WebView is supported finishes the activity instead of opening the
            // browser. The lambda is remembered per activity, so it stays the same across
            // recompositions.
            WebViewUpdateRoute(
                context = context,
                info = versionInfo,
                onContinue = remember(activity) { { activity?.finish() } },
            )
        }
    }
}
