package com.zalrelia.browser.automation.storage

import android.content.Context
import com.zalrelia.browser.automation.manifest.ManifestParser
import com.zalrelia.browser.automation.manifest.ScriptManifest
import java.io.File
import java.io.IOException

/**
 * The installed packages, one folder each under files/automation_scripts. The scripts folder is
 * made by the first install, not here.
 */
class AutomationScriptStorage(
    context: Context
) {
    val rootDirectory: File = File(context.applicationContext.filesDir, "automation_scripts")

    /**
     * Null when the package folder does not exist.
     */
    fun getDirectory(scriptId: String): AutomationScriptDirectory? =
        AutomationScriptDirectory(scriptsRoot = rootDirectory, scriptId = scriptId)
            .takeIf { it.root.isDirectory }

    /**
     * Null when manifest.json is missing, unreadable or fails ScriptManifest.validate().
     */
    fun readManifest(directory: AutomationScriptDirectory): ScriptManifest? =
        try {
            ManifestParser().parse(File(directory.root, "manifest.json")).also { it.validate() }
        } catch (_: Exception) {
            null
        }

    /**
     * Makes the package folder (and the scripts folder) when missing.
     */
    fun createWithId(scriptId: String): AutomationScriptDirectory {
        val directory = AutomationScriptDirectory(scriptsRoot = rootDirectory, scriptId = scriptId)
        if (!directory.root.isDirectory && !directory.root.mkdirs()) {
            throw IOException("Unable to create script directory: ${directory.root.absolutePath}")
        }
        return directory
    }

    fun delete(scriptId: String): Boolean =
        AutomationScriptDirectory(scriptsRoot = rootDirectory, scriptId = scriptId).delete()
}
