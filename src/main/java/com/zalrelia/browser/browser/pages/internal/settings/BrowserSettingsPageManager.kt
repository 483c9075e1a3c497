package com.zalrelia.browser.browser.pages.internal.settings

import com.zalrelia.browser.browser.features.BrowserFeature
import com.zalrelia.browser.browser.menu.BrowserRoutes

/**
 * One settings subpage: a group of BrowserFeature's companion lists under its own url.
 */
data class BrowserSettingsSubpage(
    val url: String,
    val title: String,
    val features: List<BrowserFeature>
)

/**
 * The settings routes: the root (BrowserRoutes.SETTINGS) and one subpage per feature group.
 */
object BrowserSettingsPageManager {

    val subpages: List<BrowserSettingsSubpage> = listOf(
        BrowserSettingsSubpage("${BrowserRoutes.SETTINGS}/global-ui", "Global UI", BrowserFeature.globalUiFeatures),
        BrowserSettingsSubpage("${BrowserRoutes.SETTINGS}/bottom-bar", "Bottom Bar", BrowserFeature.bottomBarFeatures),
        BrowserSettingsSubpage("${BrowserRoutes.SETTINGS}/sm-automation", "SM Automation", BrowserFeature.smAutomationFeatures),
        BrowserSettingsSubpage("${BrowserRoutes.SETTINGS}/v2", "V2 Features", BrowserFeature.v2Features)
    )

    fun isSettingsRoute(url: String): Boolean =
        url == BrowserRoutes.SETTINGS || url.startsWith("${BrowserRoutes.SETTINGS}/")

    fun isRoot(url: String): Boolean = url == BrowserRoutes.SETTINGS

    /**
     * The subpage url when it names a known subpage, else null.
     */
    fun findPage(url: String): String? = subpages.firstOrNull { it.url == url }?.url
}
