package com.zalrelia.browser.automation.manifest

/**
 * Where a package came from. Stored by name, in manifest.json and in the database.
 */
enum class ScriptSource {
    MARKETPLACE,
    IMPORTED,

    /** Made by the Script Builder page. */
    BUILDER
}
