package com.zalrelia.browser.automation.storage

/**
 * directory is set only on success; scriptName and scriptId as far as the manifest was read.
 */
data class AutomationScriptPackageInstallResult(
    val success: Boolean,
    val directory: AutomationScriptDirectory? = null,
    val scriptName: String? = null,
    val scriptId: String? = null,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList()
)
