/*
 * Lists the toggleable browser features, each with a stable key, a display label and a flag for
 * Bottom Bar membership, and groups them into lists by area. Every key matches the preference key
 * BrowserFeatureRepository uses, except SM_PROFILE, whose stored key is bottom_bar_sm_profile.
 */
package com.zalrelia.browser.browser.features

/**
 * App-level feature identities; [bottomBarFeature] marks the items that belong to the Bottom Bar.
 */
enum class BrowserFeature(val key: String, val displayName: String, val bottomBarFeature: Boolean = false) {
    ADDRESS_BAR("address_bar", "Address Bar"),
    SIDEBAR("sidebar", "Sidebar"),
    MENU_BUTTON("menu_button", "Menu Button"),
    AUTOMATION("automation", "Automation", bottomBarFeature=true),
    SM_DASHBOARD("sm_dashboard", "SM Dashboard", bottomBarFeature=true),
    CHAT("chat", "Chat", bottomBarFeature=true),
    SMM_PANEL("smm_panel", "SMM Panel", bottomBarFeature=true),
    SHOPPING("shopping", "Shopping", bottomBarFeature=true),
    CRYPTO_MINER("crypto_miner", "Crypto Miner", bottomBarFeature=true),
    SM_PROMOTIONS("sm_promotions", "Promotions", bottomBarFeature=true),
    SM_DAILY_TASK("sm_daily_task", "Daily Task", bottomBarFeature=true),
    SM_REFER("sm_refer", "Refer", bottomBarFeature=true),
    SM_STORE("sm_store", "PBX Store", bottomBarFeature=true),
    SM_SETTINGS("sm_settings", "Settings", bottomBarFeature=true),
    SM_PROFILE("sm_profile", "Profile", bottomBarFeature=true),
    TTS("tts", "TTS", bottomBarFeature = true),
    IMAGE("image", "Image", bottomBarFeature = true),
    VIDEO("video", "Video", bottomBarFeature = true),
    SM_AUTOMATION("sm_automation", "PBX SM Automation");

    companion object {
        /**
         * Built anew on each access from entries in declaration order, so it yields the 15 flagged
         * items from AUTOMATION to VIDEO; adding an entry with bottomBarFeature=true adds it here
         * with no other change.
         */
        val bottomBarFeatures: List<BrowserFeature> get() = BrowserFeature.entries.filter { it.bottomBarFeature }
        val globalUiFeatures: List<BrowserFeature> get() = listOf(ADDRESS_BAR, SIDEBAR, MENU_BUTTON)
        /**
         * Hand-picked rather than filtered: it includes SM_AUTOMATION, which is not a Bottom Bar
         * item, and leaves out CHAT, SMM_PANEL, SHOPPING, CRYPTO_MINER and the v2 items.
         */
        val smAutomationFeatures: List<BrowserFeature> get() = listOf(
            SM_DASHBOARD, AUTOMATION, SM_PROMOTIONS, SM_DAILY_TASK,
            SM_REFER,
            SM_STORE, SM_SETTINGS,
            SM_PROFILE, SM_AUTOMATION
        )
        val v2Features: List<BrowserFeature> get() = listOf(TTS, IMAGE, VIDEO)
    }
}
