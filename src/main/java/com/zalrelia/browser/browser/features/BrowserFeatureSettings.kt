/*
 * Stores one on/off flag for each BrowserFeature value and maps between the enum and those flags.
 * isEnabled reads the flag for a feature. withEnabled returns a new instance with only that flag
 * changed and leaves the receiver as it was, so callers update settings by replacing the whole
 * value. The companion holds two preset instances: one with every flag on, and one limited to the
 * automation-related features.
 */
package com.zalrelia.browser.browser.features

/**
 * Only bottomBarAutomationEnabled, bottomBarSmDashboardEnabled and smAutomationEnabled default to
 * true, so BrowserFeatureSettings() with no arguments turns everything else off. As a data class,
 * equality compares all nineteen flags.
 */
data class BrowserFeatureSettings(
    val addressBarEnabled: Boolean = false,
    val sidebarEnabled: Boolean = false,
    val menuButtonEnabled: Boolean = false,
    val bottomBarAutomationEnabled: Boolean = true,
    val bottomBarSmDashboardEnabled: Boolean = true,
    val bottomBarChatEnabled: Boolean = false,
    val bottomBarSmmPanelEnabled: Boolean = false,
    val bottomBarShoppingEnabled: Boolean = false,
    val bottomBarCryptoMinerEnabled: Boolean = false,
    val bottomBarSmPromotionsEnabled: Boolean = false,
    val bottomBarSmDailyTaskEnabled: Boolean = false,
    val bottomBarSmReferEnabled: Boolean = false,
    val bottomBarSmStoreEnabled: Boolean = false,
    val bottomBarSmSettingsEnabled: Boolean = false,
    val bottomBarSmProfileEnabled: Boolean = false,
    val bottomBarTtsEnabled: Boolean = false,
    val bottomBarImageEnabled: Boolean = false,
    val bottomBarVideoEnabled: Boolean = false,
    val smAutomationEnabled: Boolean = true
) {
    /**
     * The when is an expression with no else branch, so it compiles only while it covers every
     * BrowserFeature value. AUTOMATION reads bottomBarAutomationEnabled, while SM_AUTOMATION reads
     * the separate smAutomationEnabled, so the two can differ.
     */
    fun isEnabled(feature: BrowserFeature): Boolean =
        when (feature) {
            BrowserFeature.ADDRESS_BAR -> addressBarEnabled
            BrowserFeature.SIDEBAR -> sidebarEnabled
            BrowserFeature.MENU_BUTTON -> menuButtonEnabled
            BrowserFeature.AUTOMATION -> bottomBarAutomationEnabled
            BrowserFeature.SM_DASHBOARD -> bottomBarSmDashboardEnabled
            BrowserFeature.CHAT -> bottomBarChatEnabled
            BrowserFeature.SMM_PANEL -> bottomBarSmmPanelEnabled
            BrowserFeature.SHOPPING -> bottomBarShoppingEnabled
            BrowserFeature.CRYPTO_MINER -> bottomBarCryptoMinerEnabled
            BrowserFeature.SM_PROMOTIONS -> bottomBarSmPromotionsEnabled
            BrowserFeature.SM_DAILY_TASK -> bottomBarSmDailyTaskEnabled
            BrowserFeature.SM_REFER -> bottomBarSmReferEnabled
            BrowserFeature.SM_STORE -> bottomBarSmStoreEnabled
            BrowserFeature.SM_SETTINGS -> bottomBarSmSettingsEnabled
            BrowserFeature.SM_PROFILE -> bottomBarSmProfileEnabled
            BrowserFeature.TTS -> bottomBarTtsEnabled
            BrowserFeature.IMAGE -> bottomBarImageEnabled
            BrowserFeature.VIDEO -> bottomBarVideoEnabled
            BrowserFeature.SM_AUTOMATION -> smAutomationEnabled
        }

    /**
     * copy keeps the other eighteen flags as they are. For example,
     * DEFAULT_SM_AUTOMATION.withEnabled(BrowserFeature.CHAT, true) changes only
     * bottomBarChatEnabled from false to true, and isEnabled(CHAT) on the result returns true.
     * Passing the current value gives an instance equal to the receiver. Each branch must name the
     * same property that isEnabled reads for that feature; otherwise a toggle would write one flag
     * and later read another.
     */
    fun withEnabled(feature: BrowserFeature, enabled: Boolean): BrowserFeatureSettings =
        when (feature) {
            BrowserFeature.ADDRESS_BAR -> copy(addressBarEnabled = enabled)
            BrowserFeature.SIDEBAR -> copy(sidebarEnabled = enabled)
            BrowserFeature.MENU_BUTTON -> copy(menuButtonEnabled = enabled)
            BrowserFeature.AUTOMATION -> copy(bottomBarAutomationEnabled = enabled)
            BrowserFeature.SM_DASHBOARD -> copy(bottomBarSmDashboardEnabled = enabled)
            BrowserFeature.CHAT -> copy(bottomBarChatEnabled = enabled)
            BrowserFeature.SMM_PANEL -> copy(bottomBarSmmPanelEnabled = enabled)
            BrowserFeature.SHOPPING -> copy(bottomBarShoppingEnabled = enabled)
            BrowserFeature.CRYPTO_MINER -> copy(bottomBarCryptoMinerEnabled = enabled)
            BrowserFeature.SM_PROMOTIONS -> copy(bottomBarSmPromotionsEnabled = enabled)
            BrowserFeature.SM_DAILY_TASK -> copy(bottomBarSmDailyTaskEnabled = enabled)
            BrowserFeature.SM_REFER -> copy(bottomBarSmReferEnabled = enabled)
            BrowserFeature.SM_STORE -> copy(bottomBarSmStoreEnabled = enabled)
            BrowserFeature.SM_SETTINGS -> copy(bottomBarSmSettingsEnabled = enabled)
            BrowserFeature.SM_PROFILE -> copy(bottomBarSmProfileEnabled = enabled)
            BrowserFeature.TTS -> copy(bottomBarTtsEnabled = enabled)
            BrowserFeature.IMAGE -> copy(bottomBarImageEnabled = enabled)
            BrowserFeature.VIDEO -> copy(bottomBarVideoEnabled = enabled)
            BrowserFeature.SM_AUTOMATION -> copy(smAutomationEnabled = enabled)
        }

    /**
     * The presets are single shared instances. Calling withEnabled on one builds a new object and
     * leaves the preset unchanged.
     */
    companion object {
        /**
         * Sets all nineteen flags to true, so isEnabled returns true for every feature.
         */
        val DEFAULT_PBX_BROWSER = BrowserFeatureSettings(
            addressBarEnabled = true,
            sidebarEnabled = true,
            menuButtonEnabled = true,
            bottomBarAutomationEnabled = true,
            bottomBarSmDashboardEnabled = true,
            bottomBarChatEnabled = true,
            bottomBarSmmPanelEnabled = true,
            bottomBarShoppingEnabled = true,
            bottomBarCryptoMinerEnabled = true,
            bottomBarSmPromotionsEnabled = true,
            bottomBarSmDailyTaskEnabled = true,
            bottomBarSmReferEnabled = true,
            bottomBarSmStoreEnabled = true,
            bottomBarSmSettingsEnabled = true,
            bottomBarSmProfileEnabled = true,
            bottomBarTtsEnabled = true,
            bottomBarImageEnabled = true,
            bottomBarVideoEnabled = true,
            smAutomationEnabled = true
        )

        /**
         * Enables automation, the dashboard, promotions, daily task, refer, store, settings and
         * profile, plus smAutomationEnabled. It disables the address bar, sidebar, menu button,
         * chat, SMM panel, shopping, crypto miner, TTS, image and video. It differs from the
         * constructor defaults only in the six flags from promotions through profile, which are
         * true here.
         */
        val DEFAULT_SM_AUTOMATION = BrowserFeatureSettings(
            addressBarEnabled = false,
            sidebarEnabled = false,
            menuButtonEnabled = false,
            bottomBarAutomationEnabled = true,
            bottomBarSmDashboardEnabled = true,
            bottomBarChatEnabled = false,
            bottomBarSmmPanelEnabled = false,
            bottomBarShoppingEnabled = false,
            bottomBarCryptoMinerEnabled = false,
            bottomBarSmPromotionsEnabled = true,
            bottomBarSmDailyTaskEnabled = true,
            bottomBarSmReferEnabled = true,
            bottomBarSmStoreEnabled = true,
            bottomBarSmSettingsEnabled = true,
            bottomBarSmProfileEnabled = true,
            bottomBarTtsEnabled = false,
            bottomBarImageEnabled = false,
            bottomBarVideoEnabled = false,
            smAutomationEnabled = true
        )
    }
}
