package com.zalrelia.browser.automation.storage

import com.zalrelia.browser.automation.manifest.ManifestParser
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Checks a package folder: manifest.json, script.json and config.json present, the manifest
 * valid and naming the folder's script ID, script.json and config.json JSON objects.
 */
object AutomationScriptPackageValidator {

    data class ValidationResult(
        val errors: List<String>,
        val warnings: List<String>
    ) {
        val isValid: Boolean get() = errors.isEmpty()
    }

    fun validate(directory: AutomationScriptDirectory): ValidationResult {
        val root = directory.root
        if (!root.isDirectory) {
            return ValidationResult(
                errors = listOf("Package folder does not exist: ${root.absolutePath}"),
                warnings = emptyList()
            )
        }

        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        val manifestFile = File(root, "manifest.json")
        if (!manifestFile.isFile) {
            errors += "manifest.json is missing."
        } else {
            try {
                val manifest = ManifestParser().parse(manifestFile)
                manifest.validate()
                if (manifest.id != directory.scriptId) {
                    errors += "Manifest id ${manifest.id} differs from the package ID ${directory.scriptId}."
                }
                if (manifest.author.isBlank()) {
                    warnings += "Manifest has no author."
                }
            } catch (error: Exception) {
                errors += "manifest.json is unreadable or invalid: ${error.message}"
            }
        }

        listOf("script.json", "config.json").forEach { name ->
            val file = File(root, name)
            if (!file.isFile) {
                errors += "$name is missing."
            } else if (!isJsonObject(file)) {
                errors += "$name is not a JSON object."
            }
        }

        return ValidationResult(errors = errors, warnings = warnings)
    }

    private fun isJsonObject(file: File): Boolean =
        try {
            Json.parseToJsonElement(file.readText(Charsets.UTF_8)) is JsonObject
        } catch (_: Exception) {
            false
        }
}
