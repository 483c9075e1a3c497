/*
 * Defines the entries that can appear in the browser's bottom bar, each pairing a BrowserFeature
 * with a title, an emoji icon and an optional URL. Whether an entry is shown depends entirely on
 * BrowserFeatureSettings, through isEnabled(). enabledItems() filters the constants in declaration
 * order, so reordering the constants reorders the bar.
 */
package com.zalrelia.browser.ui.components.bottombar

import com.zalrelia.browser.browser.features.BrowserFeature
import com.zalrelia.browser.browser.features.BrowserFeatureSettings

/**
 * url defaults to null, and AUTOMATION is the only constant that leaves it unset.
 */
enum class BrowserBottomBarItem(
    val feature: BrowserFeature,
    val title: String,
    val icon: String,
    val url: String? = null
) {
    /**
     * AUTOMATION has no url, so callers reading url must handle null for this entry.
     */
    AUTOMATION(
        feature = BrowserFeature.AUTOMATION,
        title = "Automation",
        icon = "🤖"
    ),

    PBX_SM_DASHBOARD(
        feature = BrowserFeature.SM_DASHBOARD,
        title = "SM Dashboard",
        icon = "📊",
        url = "https://smdashboard.appsite.example/"
    ),

    SM_PROMOTIONS(
        feature = BrowserFeature.SM_PROMOTIONS,
        title = "Promotions",
        icon = "🎁",
        url = "https://smdashboard.appsite.example/promotions.php"
    ),

    SM_DAILY_TASK(
        feature = BrowserFeature.SM_DAILY_TASK,
        title = "Daily Task",
        icon = "📅",
        url = "https://smdashboard.appsite.example/daily-task.php"
    ),

    SM_REFER(
        feature = BrowserFeature.SM_REFER,
        title = "Refer",
        icon = "👥",
        url = "https://smdashboard.appsite.example/refer.php"
    ),

    /**
     * The constant name and its feature differ (PBX_STORE versus SM_STORE), and the feature alone
     * decides whether the entry is enabled.
     */
    PBX_STORE(
        feature = BrowserFeature.SM_STORE,
        title = "PBX Store",
        icon = "🛒",
        url = "https://smdashboard.appsite.example/store.php"
    ),

    SM_SETTINGS(
        feature = BrowserFeature.SM_SETTINGS,
        title = "Settings",
        icon = "⚙️",
        url = "https://smdashboard.appsite.example/settings.php"
    ),

    SM_PROFILE(
        feature = BrowserFeature.SM_PROFILE,
        title = "Profile",
        icon = "👤",
        url = "https://smdashboard.appsite.example/profile.php"
    ),

    CHAT_APP(
        feature = BrowserFeature.CHAT,
        title = "Chat App",
        icon = "💬",
        url = "https://chat.appsite.example/"
    ),

    PBX_SMM_PANEL(
        feature = BrowserFeature.SMM_PANEL,
        title = "SMM Panel",
        icon = "📣",
        url = "https://smmpanel.appsite.example/"
    ),

    /**
     * SHOPPING uses the same cart icon as PBX_STORE, so the icon alone does not identify an entry.
     */
    SHOPPING(
        feature = BrowserFeature.SHOPPING,
        title = "Shopping",
        icon = "🛒",
        url = "https://shop.appsite.example/"
    ),

    CRYPTO(
        feature = BrowserFeature.CRYPTO_MINER,
        title = "Crypto",
        icon = "₿",
        url = "https://crypto.appsite.example/"
    ),

    TTS(
        feature = BrowserFeature.TTS,
        title = "TTS",
        icon = "🔊",
        url = "https://tts.appsite.example/"
    ),

    IMAGE_GENERATOR(
        feature = BrowserFeature.IMAGE,
        title = "Image",
        icon = "🖼️",
        url = "https://image.appsite.example/"
    ),

    VIDEO_GENERATOR(
        feature = BrowserFeature.VIDEO,
        title = "Video",
        icon = "🎬",
        url = "https://video.appsite.example/"
    );

    /**
     * Every constant maps to a different feature, so each entry has its own featureKey.
     */
    val featureKey: String
        get() = feature.key

    /**
     * The decision is left entirely to the settings object, keyed by this entry's feature.
     */
    fun isEnabled(settings: BrowserFeatureSettings): Boolean {
        return settings.isEnabled(feature)
    }

    companion object {
        /**
         * entries keeps declaration order, and the result is empty when nothing is enabled. For
         * example, if only CHAT and TTS are enabled, the result is [CHAT_APP, TTS].
         */
        fun enabledItems(settings: BrowserFeatureSettings): List<BrowserBottomBarItem> {
            return entries.filter { it.isEnabled(settings) }
        }
    }
}
