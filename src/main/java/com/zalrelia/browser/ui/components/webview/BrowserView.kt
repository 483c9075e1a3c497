/*
 * Renders one browser tab's content area and its bottom bar, choosing between an automation login
 * screen, an internal page layout, or the tab's WebView placed inside a Compose-hosted container.
 * State flows from BrowserManager and AutomationManager are collected to drive file picking and
 * the automation controls. Every bottom-bar event goes through one local handler, which either
 * updates the remembered bar state or calls the managers and the router. When smAutomationBuild is
 * set, the bar's measured height is fed back as bottom padding for the WebView. File chooser
 * requests from a page open a system document picker, and the picked result is reported back to
 * BrowserManager.
 */
package com.zalrelia.browser.ui.components.webview

import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manager.AutomationManagerState
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.browser.features.BrowserFeatureSettings
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserInternalLayout
import com.zalrelia.browser.browser.pages.BrowserPageContext
import com.zalrelia.browser.browser.state.BrowserBottomBarVisibility
import com.zalrelia.browser.ui.automationlogin.AutomationLoginRoute
import com.zalrelia.browser.ui.components.bottombar.BrowserAutomationState
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBar
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarEvent
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarItem
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarState
import com.zalrelia.browser.ui.components.tabs.BrowserTabEvent
import kotlinx.coroutines.launch

@Composable
fun BrowserView(
    tabId: String,
    featureSettings: BrowserFeatureSettings,
    smAutomationBuild: Boolean
) {
    // Holds the bar's measured height in pixels, which onSizeChanged writes below. It starts at 0,
    // so the WebView gets no padding until the bar has been measured once.
    val bottomBarHeightPx = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Recomputed on each composition from the current density; for example, 168px at density 2.0
    // gives 84dp.
    val bottomBarHeightDp: Dp = with(density) { bottomBarHeightPx.intValue.toDp() }
    // If the tab id no longer resolves to a tab, nothing is drawn.
    val tab = BrowserManager.findTab(tabId) ?: return
    val fileChooserRequest by BrowserManager.fileChooserRequest.collectAsState()
    // A null uri means the picker was dismissed, so the pending request is cancelled instead of
    // being completed.
    val singleFilePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            BrowserManager.completeFileChooser(arrayOf(uri))
        } else {
            BrowserManager.cancelFileChooser()
        }
    }
    // Unlike the single picker, a dismissal here yields an empty list, which is still passed to
    // completeFileChooser as an empty array.
    val multipleFilePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        BrowserManager.completeFileChooser(uris.toTypedArray())
    }

    val enabledItems = BrowserBottomBarItem.enabledItems(featureSettings)

    // Keyed on the request object, so a picker launches once for each new request; a null request
    // does nothing.
    LaunchedEffect(fileChooserRequest) {
        val request = fileChooserRequest ?: return@LaunchedEffect
        val fileChooserParams = request.params
        // Keep only MIME-style accept types; fall back to any type.
        val accept = fileChooserParams.acceptTypes
            .filter(String::isNotBlank)
            .filter { it.contains("/") }
            .toTypedArray()
            .ifEmpty { arrayOf("*/*") }
        // Only MODE_OPEN_MULTIPLE uses the multi-document picker; every other mode opens a single
        // document.
        if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            multipleFilePicker.launch(accept)
        } else {
            singleFilePicker.launch(accept)
        }
    }

    val scope = rememberCoroutineScope()
    val session = tab.session
    val runtime = session.runtime
    val automationState by AutomationManager.state.collectAsState()
    val runningScript by AutomationManager.runningScript.collectAsState()
    val scriptName = runningScript?.name

    // LOGIN_REQUIRED is shown as RUNNING, so the bar stays forced visible and expanded while the
    // run waits for a login. The mapping lists each state and has no else branch.
    val automationUiState = when (automationState) {
        AutomationManagerState.RUNNING -> BrowserAutomationState.RUNNING
        AutomationManagerState.LOGIN_REQUIRED -> BrowserAutomationState.RUNNING
        AutomationManagerState.STOPPED -> BrowserAutomationState.STOPPED
        AutomationManagerState.IDLE -> BrowserAutomationState.IDLE
    }
    val isRunning = automationUiState == BrowserAutomationState.RUNNING

    // Holds only the user's own choices; visibility, expansion and the automation fields are
    // derived into uiState on every composition.
    var bottomBarState by remember {
        mutableStateOf(BrowserBottomBarState())
    }

    val tabAllowsBottomBar = BrowserBottomBarVisibility.shouldShow(tab, isRunning = isRunning)
    // Example: with smAutomationBuild false, no run, and a tab that allows the bar, userVisible
    // false hides it. Starting a run shows it whatever userVisible says.
    val isBottomBarVisible = smAutomationBuild ||
            isRunning ||
            (tabAllowsBottomBar && bottomBarState.userVisible)
    // A running script forces the automation panel open, even if the user collapsed it.
    val automationUiExpanded = isRunning || bottomBarState.automationExpanded
    val uiState = bottomBarState.copy (
        visible = isBottomBarVisible,
        automationExpanded = automationUiExpanded,
        automationState = automationUiState,
        automationScriptName = scriptName,
    )
    // This local function captures tab, isRunning and automationState from the composition that
    // created it.
    fun handleBottomBarEvent(e: BrowserBottomBarEvent) {
        when (e) {
            BrowserBottomBarEvent.ToggleVisibility -> {
                // The toggle is ignored while the bar is forced visible, so userVisible does not
                // flip unseen.
                if (smAutomationBuild || isRunning) {
                    return
                }
                bottomBarState = bottomBarState.copy(
                    userVisible = !bottomBarState.userVisible,
                )
            }
            is BrowserBottomBarEvent.ModuleClicked -> {
                // The AUTOMATION item only expands the panel; every other item needs a URL to act.
                if (e.item == BrowserBottomBarItem.AUTOMATION) {
                    bottomBarState = bottomBarState.copy(
                        selectedModule = BrowserBottomBarItem.AUTOMATION,
                        automationExpanded = true,
                    )
                } else {
                    val url = e.item.url
                    // An item without a URL only logs a warning and leaves the bar state
                    // unchanged.
                    if (url.isNullOrBlank()) {
                        Log.w("PBX_BOTTOM_BAR", "No URL configured for ${e.item.name}")
                    } else {
                        Log.d("PBX_BOTTOM_BAR", "Opening ${e.item.name}: $url")
                        bottomBarState = bottomBarState.copy(
                            selectedModule = e.item,
                            automationExpanded = false,
                        )
                        // The item's URL is opened against this tab's id, after the selection has
                        // been recorded.
                        BrowserManager.openExternalUrl(tab.id, url)
                    }
                }
            }
            BrowserBottomBarEvent.AutomationBack -> {
                // While login is pending, ← on another tab (the login tab) leads back to the run's
                // tab, where the login screen with Continue shows.
                val runTab = AutomationManager.activeAutomation?.tab
                // The switch back to the run's tab happens only during a pending login, when this
                // tab is not the automation tab and a run tab exists.
                if (
                    automationState == AutomationManagerState.LOGIN_REQUIRED &&
                    !AutomationManager.isAutomationTab(tab.id) &&
                    runTab != null
                ) {
                    BrowserManager.onTabEvent(BrowserTabEvent.Select(runTab.id))
                }
                // Back always clears the selection and collapses the panel, whether or not the tab
                // was switched.
                bottomBarState = bottomBarState.copy(
                    selectedModule = null,
                    automationExpanded = false,
                )
            }

            BrowserBottomBarEvent.AutomationStart -> {
                // The result is only logged; the UI follows AutomationManager.state rather than
                // this return value.
                val result = AutomationManager.start(tab)
                Log.d("PBX_AUTOMATION", "UI AutomationStart result = $result")
            }

            BrowserBottomBarEvent.AutomationStop -> {
                // After stopping, this tab is navigated away: to the dashboard address in
                // smAutomationBuild, and to the blank route otherwise.
                AutomationManager.stop()
                if (smAutomationBuild) {
                    BrowserRouter.navigate(tab.id, "https://dashboard.example/")
                } else {
                    BrowserRouter.navigate(tab.id, BrowserRoutes.ABOUT_BLANK)
                }
            }
            BrowserBottomBarEvent.AutomationScript -> {
                BrowserRouter.navigate(tab.id, BrowserRoutes.SCRIPT_BUILDER)
            }
            BrowserBottomBarEvent.AutomationSettings -> {
                BrowserRouter.navigate(tab.id, BrowserRoutes.AUTOMATION)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The login screen replaces the content only on the tab that owns the run; other tabs
            // keep rendering normally.
            if (
                automationState == AutomationManagerState.LOGIN_REQUIRED &&
                AutomationManager.isAutomationTab(tab.id)
            ) {
                Log.d(
                    "PBX_AUTOMATION",
                    "LOGIN UI CHECK: tabId=${tab.id}, state=$automationState, isAutomationTab=${AutomationManager.isAutomationTab(tab.id)}"
                )
                val executionController = AutomationManager.activeExecutionController
                // Collected inside this branch, so the subscription lasts only while the login
                // screen is composed.
                val script = AutomationManager.runningScript.collectAsState().value

                // If either the controller or the script is missing, the content area stays empty.
                if (executionController != null && script != null) {
                    AutomationLoginRoute(
                        controller = executionController,
                        scriptName = script.name,
                        onOpenLoginTab = { url ->
                            BrowserManager.openNewTab(url)
                        },
                        onContinue = {
                            scope.launch {
                                // Launched in the composition's coroutine scope, so it is
                                // cancelled if BrowserView leaves composition.
                                AutomationManager.resumeAfterLogin()
                            }
                        },
                        onStop = {
                            AutomationManager.stop()
                        },
                    )
                }
            } else {
                // Internal pages draw their own bottom bar through BrowserInternalLayout, which is
                // locked in smAutomationBuild.
                if (tab.internalPage != null) {
                    BrowserInternalLayout(
                        context = BrowserPageContext(tab),
                        bottomBarState = uiState,
                        items = enabledItems,
                        onBottomBarEvent = ::handleBottomBarEvent,
                        bottomBarLocked = smAutomationBuild,
                    )
                } else {
                    // The factory only creates an empty FrameLayout. The WebView comes from the
                    // tab's runtime, so the same WebView survives recomposition and moves between
                    // containers.
                    AndroidView(
                        factory = { context ->
                            FrameLayout(context)
                        },
                        update = { container ->
                            val context = container.context
                            val webView = runtime.requireWebView(context)
                            Log.d(
                                "PBX_WEBVIEW_LAYOUT",
                                "container=${container.width}x${container.height}, " +
                                        "webView=${webView.width}x${webView.height}, " +
                                        "bottomBar=${bottomBarHeightPx.intValue}px, " +
                                        "bottomBarDp=$bottomBarHeightDp, " +
                                        "smAutomation=$smAutomationBuild, " +
                                        "url=${webView.url}"
                            )
                            // Move the tab's WebView into this container if it is attached elsewhere.
                            if (webView.parent !== container) {
                                (webView.parent as? ViewGroup)?.removeView(webView)
                                // Clears any WebView left over from a previously shown tab before
                                // the current one is added at full size.
                                container.removeAllViews()
                                container.addView(
                                    webView,
                                    ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                    )
                                )
                            }
                            container.post {
                                // Posted to run after this update returns, and sent on every
                                // update, not only when the WebView was moved.
                                BrowserManager.onExternalWebViewAttached(tab.id)
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .then(
                                if (smAutomationBuild)
                                    Modifier.padding(bottom = bottomBarHeightDp)
                                else
                                    Modifier
                            )
                    )
                }

            }
        }
        // The standalone bar covers WebView and login content. Internal pages already draw their
        // own bar, except in smAutomationBuild, where it is also drawn here.
        if (tab.internalPage == null || smAutomationBuild) {
            // Its measured height writes bottomBarHeightPx. That triggers a recomposition with the
            // new padding whenever the bar's height changes.
            BrowserBottomBar(
                state = uiState,
                items = enabledItems,
                onEvent = ::handleBottomBarEvent,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .onSizeChanged { size ->
                    bottomBarHeightPx.intValue = size.height
                },
                smAutomationBuild = smAutomationBuild
            )
        }
    }
}
