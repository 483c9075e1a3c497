package com.zalrelia.browser.automation.devicecontrol

import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager

/**
 * Keeps the screen on while an automation runs. AutomationManager also calls this from its IO
 * scope when a run ends, so window flags are changed on the main thread.
 */
class AutomationScreenController(
    private val window: Window
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun enableAutomationMode() = onMainThread {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun disableAutomationMode() = onMainThread {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
