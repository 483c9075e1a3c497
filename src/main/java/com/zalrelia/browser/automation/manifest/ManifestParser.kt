package com.zalrelia.browser.automation.manifest

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ManifestParser {

    /**
     * Reads manifest.json. Missing id, name, version or author become empty strings, which
     * validate() then refuses (author excepted). Throws when the file cannot be read, is not a
     * JSON object, or "source" is not a ScriptSource name.
     */
    fun parse(file: File): ScriptManifest {
        val manifest = Json.parseToJsonElement(file.readText(Charsets.UTF_8)) as? JsonObject
            ?: throw IllegalArgumentException("manifest.json is not a JSON object.")

        val source = stringValue(manifest, "source")

        return ScriptManifest(
            id = stringValue(manifest, "id").orEmpty(),
            name = stringValue(manifest, "name").orEmpty(),
            version = stringValue(manifest, "version").orEmpty(),
            author = stringValue(manifest, "author").orEmpty(),
            source = ScriptSource.entries.firstOrNull { it.name == source }
                ?: throw IllegalArgumentException("Manifest source is invalid: $source")
        )
    }

    private fun stringValue(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull
}
