package com.zalrelia.browser.automation.storage

import java.io.File

/**
 * One package folder: [root] is the folder named after the script ID under [scriptsRoot].
 */
class AutomationScriptDirectory(
    scriptsRoot: File,
    val scriptId: String
) {
    val root: File = File(scriptsRoot, scriptId)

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
