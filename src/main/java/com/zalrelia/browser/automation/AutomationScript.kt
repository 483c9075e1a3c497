package com.zalrelia.browser.automation

import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptDirectory
import com.zalrelia.browser.automation.storage.AutomationScriptPackageValidator

/**
 * An installed automation package as the app lists it: its manifest fields, whether it is the
 * enabled script, and its package folder.
 */
data class AutomationScript(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val source: ScriptSource,
    val enabled: Boolean,
    val directory: AutomationScriptDirectory
) {
    fun withEnabled(enabled: Boolean): AutomationScript = copy(enabled = enabled)

    /**
     * Reads the package folder on every call, so a file removed since install makes it invalid.
     */
    fun isValid(): Boolean = AutomationScriptPackageValidator.validate(directory).isValid

    companion object {
        fun fromManifest(
            manifest: ScriptManifest,
            directory: AutomationScriptDirectory,
            enabled: Boolean
        ): AutomationScript = AutomationScript(
            id = manifest.id,
            name = manifest.name,
            version = manifest.version,
            author = manifest.author,
            source = manifest.source,
            enabled = enabled,
            directory = directory
        )
    }
}
