package com.zalrelia.browser.browser.config

/**
 * Compile-time product configuration for the PBX SM Automation build.
 */
object PbxSmAutomationAppConfig {
    /**
     * Compile-time switch for the dedicated SM Automation application behavior.
     */
    const val IS_SM_AUTOMATION_APP: Boolean = true

    /**
     * Start page for the automation-only shell.
     */
    const val DEFAULT_START_URL: String = "https://start.example/"

    /**
     * Product-level Bottom Bar switch for the SM Automation build.
     */
    const val BOTTOM_BAR_ENABLED: Boolean = true

    /**
     * Whether the Bottom Bar can exist while the app is on internal pages.
     */
    const val BOTTOM_BAR_ON_INTERNAL_PAGES: Boolean = true

    /**
     * Whether the Bottom Bar can exist while the app is on external pages.
     */
    const val BOTTOM_BAR_ON_EXTERNAL_PAGES: Boolean = true

    /**
     * Whether the Bottom Bar stays available while an automation is running.
     */
    const val BOTTOM_BAR_ALLOWED_WHILE_AUTOMATION_RUNNING: Boolean = true
}
