package com.zalrelia.browser.automation.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs an installed package into a .pbx that AutomationScriptPackageInstaller takes back.
 */
object AutomationScriptPackageBuilder {

    /**
     * Local runtime state at the package's top level, never packed.
     */
    private val EXCLUDED_NAMES = setOf("logs", "session", "session.json", "temp")

    data class BuildResult(
        val success: Boolean,
        val outputFile: File? = null,
        val errors: List<String> = emptyList()
    )

    /**
     * Refuses a package the validator rejects, with its errors. Otherwise writes (or overwrites)
     * outputFile as a zip of the package folder's content, manifest.json at the top level. An
     * IOException while writing propagates.
     */
    @Throws(IOException::class)
    fun build(
        scriptDirectory: AutomationScriptDirectory,
        outputFile: File
    ): BuildResult {
        val validation = AutomationScriptPackageValidator.validate(scriptDirectory)
        if (!validation.isValid) {
            return BuildResult(success = false, errors = validation.errors)
        }

        val root = scriptDirectory.root
        ZipOutputStream(FileOutputStream(outputFile)).use { zip ->
            root.listFiles().orEmpty()
                .filter { child -> child.name !in EXCLUDED_NAMES }
                .flatMap { child -> child.walkTopDown().filter { it.isFile }.toList() }
                .forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(root).invariantSeparatorsPath))
                    file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
        }

        return BuildResult(success = true, outputFile = outputFile)
    }
}
