package com.zalrelia.browser.automation.manager

/**
 * LOGIN_REQUIRED keeps the run open until resumeAfterLogin() or stop(); STOPPED follows every
 * ended run until reset().
 */
enum class AutomationManagerState {
    IDLE,
    RUNNING,
    LOGIN_REQUIRED,
    STOPPED
}
