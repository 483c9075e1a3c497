package com.zalrelia.browser.automation.storage

import java.io.File

/**
 * One package folder. Callers pass the scripts folder as the constructor's [root]; the property
 * [root] is the package folder under it, named after the script ID.
 */
class AutomationScriptDirectory(
    root: File,
    val scriptId: String
) {
    val root: File = File(root, scriptId)

    /**
     * Makes the local runtime folders logs/ and session/ that a package never ships.
     */
    fun ensureRequiredDirectories() {
        File(root, "logs").mkdirs()
        File(root, "session").mkdirs()
    }

    /**
     * True also when the folder was already gone.
     */
    fun delete(): Boolean = root.deleteRecursively()
}
