/*
 * Keeps one BrowserFeatureSettings snapshot in a MutableStateFlow, seeded at construction by
 * reading one boolean per feature from a private shared-preferences file, with absent keys taking
 * the build's defaults. Writes go through setEnabled or update, which both persist the full
 * snapshot with save and then publish it, so collectors of settings and callers of isEnabled see
 * the same value. Each instance holds its own flow, so two instances on the same file do not see
 * each other's writes until one is recreated.
 */
package com.zalrelia.browser.browser.features

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists feature selections in shared preferences and exposes them as a [StateFlow].
 */
class BrowserFeatureRepository(
    context: Context,
    smAutomationBuild: Boolean = false
) {
    /**
     * Keeping the application context means the repository does not hold on to the caller's
     * context.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Chosen once at construction. Defaults only apply to keys never written, and save writes
     * every key, so after the first write they no longer affect this file.
     */
    private val defaults = if (smAutomationBuild) BrowserFeatureSettings.DEFAULT_SM_AUTOMATION else BrowserFeatureSettings.DEFAULT_PBX_BROWSER
    /**
     * Must stay below preferences and defaults, because property initializers run in order and
     * load() reads both.
     */
    private val _settings = MutableStateFlow(load())

    val settings: StateFlow<BrowserFeatureSettings> = _settings.asStateFlow()

    /**
     * Reads the in-memory snapshot, so it reflects writes made through this instance only.
     */
    fun isEnabled(feature: BrowserFeature): Boolean = _settings.value.isEnabled(feature)

    /**
     * For example, setEnabled(CHAT, false) takes the snapshot returned by withEnabled, writes all
     * 19 keys, then emits that snapshot to collectors.
     */
    fun setEnabled(feature: BrowserFeature, enabled: Boolean) {
        val next = _settings.value.withEnabled(feature, enabled)
        // Saving before assigning means a collector reacting to the new value can already read it
        // back from preferences, because apply() updates the in-memory map at once and writes to
        // disk later.
        save(next)
        _settings.value = next
    }

    /**
     * Replaces the whole snapshot, so every flag takes the value given in settings.
     */
    fun update(settings: BrowserFeatureSettings) {
        save(settings)
        _settings.value = settings
    }

    /**
     * Each getBoolean returns the stored value when the key exists and otherwise the matching
     * field of defaults.
     */
    private fun load(): BrowserFeatureSettings = BrowserFeatureSettings(
        addressBarEnabled = preferences.getBoolean(KEY_ADDRESS_BAR, defaults.addressBarEnabled),
        sidebarEnabled = preferences.getBoolean(KEY_SIDEBAR, defaults.sidebarEnabled),
        menuButtonEnabled = preferences.getBoolean(KEY_MENU_BUTTON, defaults.menuButtonEnabled),
        bottomBarAutomationEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_AUTOMATION, defaults.bottomBarAutomationEnabled),
        bottomBarSmDashboardEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_DASHBOARD, defaults.bottomBarSmDashboardEnabled),
        bottomBarChatEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_CHAT, defaults.bottomBarChatEnabled),
        bottomBarSmmPanelEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SMM_PANEL, defaults.bottomBarSmmPanelEnabled),
        bottomBarShoppingEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SHOPPING, defaults.bottomBarShoppingEnabled),
        bottomBarCryptoMinerEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_CRYPTO_MINER, defaults.bottomBarCryptoMinerEnabled),
        bottomBarSmPromotionsEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_PROMOTIONS, defaults.bottomBarSmPromotionsEnabled),
        bottomBarSmDailyTaskEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_DAILY_TASK, defaults.bottomBarSmDailyTaskEnabled),
        bottomBarSmReferEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_REFER, defaults.bottomBarSmReferEnabled),
        bottomBarSmStoreEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_STORE, defaults.bottomBarSmStoreEnabled),
        bottomBarSmSettingsEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_SETTINGS, defaults.bottomBarSmSettingsEnabled),
        bottomBarSmProfileEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_SM_PROFILE, defaults.bottomBarSmProfileEnabled),
        bottomBarTtsEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_TTS, defaults.bottomBarTtsEnabled),
        bottomBarImageEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_IMAGE, defaults.bottomBarImageEnabled),
        bottomBarVideoEnabled = preferences.getBoolean(KEY_BOTTOM_BAR_VIDEO, defaults.bottomBarVideoEnabled),
        smAutomationEnabled = preferences.getBoolean(KEY_SM_AUTOMATION, defaults.smAutomationEnabled)
    )

    /**
     * Writes all 19 keys in one editor, and the order of the putBoolean calls has no effect
     * because apply() commits them together. A new field in BrowserFeatureSettings needs a key
     * here, in load() and in the companion, or it will not survive a restart.
     */
    private fun save(settings: BrowserFeatureSettings) {
        preferences.edit()
            .putBoolean(KEY_ADDRESS_BAR, settings.addressBarEnabled)
            .putBoolean(KEY_SIDEBAR, settings.sidebarEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_PROFILE, settings.bottomBarSmProfileEnabled)
            .putBoolean(KEY_MENU_BUTTON, settings.menuButtonEnabled)
            .putBoolean(KEY_BOTTOM_BAR_AUTOMATION, settings.bottomBarAutomationEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_DASHBOARD, settings.bottomBarSmDashboardEnabled)
            .putBoolean(KEY_BOTTOM_BAR_CHAT, settings.bottomBarChatEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SMM_PANEL, settings.bottomBarSmmPanelEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SHOPPING, settings.bottomBarShoppingEnabled)
            .putBoolean(KEY_BOTTOM_BAR_CRYPTO_MINER, settings.bottomBarCryptoMinerEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_PROMOTIONS, settings.bottomBarSmPromotionsEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_DAILY_TASK, settings.bottomBarSmDailyTaskEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_REFER, settings.bottomBarSmReferEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_STORE, settings.bottomBarSmStoreEnabled)
            .putBoolean(KEY_BOTTOM_BAR_SM_SETTINGS, settings.bottomBarSmSettingsEnabled)
            .putBoolean(KEY_BOTTOM_BAR_TTS, settings.bottomBarTtsEnabled)
            .putBoolean(KEY_BOTTOM_BAR_IMAGE, settings.bottomBarImageEnabled)
            .putBoolean(KEY_BOTTOM_BAR_VIDEO, settings.bottomBarVideoEnabled)
            .putBoolean(KEY_SM_AUTOMATION, settings.smAutomationEnabled)
            .apply()
    }

    /**
     * These strings are the stored names, and renaming one orphans the value under the old name,
     * so that feature falls back to its default. Most match BrowserFeature.key, but the profile
     * key carries a bottom_bar_ prefix.
     */
    companion object {
        private const val PREFERENCES_NAME = "pbx_browser_features"
        private const val KEY_ADDRESS_BAR = "address_bar"
        private const val KEY_SIDEBAR = "sidebar"
        private const val KEY_MENU_BUTTON = "menu_button"
        private const val KEY_BOTTOM_BAR_AUTOMATION = "automation"
        private const val KEY_BOTTOM_BAR_SM_DASHBOARD = "sm_dashboard"
        private const val KEY_BOTTOM_BAR_CHAT = "chat"
        private const val KEY_BOTTOM_BAR_SMM_PANEL = "smm_panel"
        private const val KEY_BOTTOM_BAR_SHOPPING = "shopping"
        private const val KEY_BOTTOM_BAR_CRYPTO_MINER = "crypto_miner"
        private const val KEY_BOTTOM_BAR_SM_PROMOTIONS = "sm_promotions"
        private const val KEY_BOTTOM_BAR_SM_DAILY_TASK = "sm_daily_task"
        private const val KEY_BOTTOM_BAR_SM_REFER = "sm_refer"
        private const val KEY_BOTTOM_BAR_SM_STORE = "sm_store"
        private const val KEY_BOTTOM_BAR_SM_SETTINGS = "sm_settings"
        private const val KEY_BOTTOM_BAR_SM_PROFILE = "bottom_bar_sm_profile"
        private const val KEY_BOTTOM_BAR_TTS = "tts"
        private const val KEY_BOTTOM_BAR_IMAGE = "image"
        private const val KEY_BOTTOM_BAR_VIDEO = "video"
        private const val KEY_SM_AUTOMATION = "sm_automation"
    }
}
