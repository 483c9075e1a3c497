package com.zalrelia.browser.automation.manifest

/**
 * The content of a package's manifest.json. A missing author is kept as an empty string.
 */
data class ScriptManifest(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val source: ScriptSource
) {
    /**
     * Throws IllegalArgumentException when id, name or version is blank, or when id is not a
     * single safe path segment (the rule AutomationScriptPackageInstaller applies to IDs).
     */
    fun validate() {
        require(id.isNotBlank()) { "Manifest id is blank." }
        require(id.matches(ID_PATTERN)) { "Manifest id is invalid: $id" }
        require(name.isNotBlank()) { "Manifest name is blank." }
        require(version.isNotBlank()) { "Manifest version is blank." }
    }

    private companion object {
        val ID_PATTERN = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")
    }
}
