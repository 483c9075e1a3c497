/*
 * Installs a zipped .pbx automation script package into a scripts root, either as a fresh copy or
 * as an update over one already there. install and importPackage both run installInternal, which
 * checks the file and unpacks it into a hidden staging directory under the scripts root. It then
 * reads manifest.json for the script ID and name, stamps the manifest's source field, and gathers
 * the unpacked files under a directory named by the ID. AutomationScriptPackageValidator checks
 * the staged package before anything in the scripts root changes; the package is then moved into
 * place, or copied over the installed one behind a backup that is restored on failure. Every
 * outcome comes back as an AutomationScriptPackageInstallResult rather than an exception, and once
 * the staging directory exists it is deleted on every path.
 */
package com.zalrelia.browser.automation.storage

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

object AutomationScriptPackageInstaller {

    /**
     * Written into the manifest's source field by install and importPackage respectively,
     * replacing any source value the package brought.
     */
    private const val SOURCE_MARKETPLACE = "MARKETPLACE"
    private const val SOURCE_IMPORTED = "IMPORTED"
    /**
     * Names of per-package runtime directories: archive entries under them are skipped during
     * extraction (compared case-insensitively, so LOGS/x is skipped too), and a fresh install
     * creates them empty.
     */
    private const val SESSION_DIRECTORY = "session"
    private const val LOGS_DIRECTORY = "logs"

    /**
     * Strict parsing: manifest text that is not plain JSON makes readManifest return null, which
     * ends the install with a manifest error.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /**
     * Marketplace installs tag the manifest with MARKETPLACE and use the word marketplace in move
     * and update error messages; the steps are otherwise the same as importPackage.
     */
    fun install(
        packageFile: File,
        scriptsRoot: File
    ): AutomationScriptPackageInstallResult {
        return installInternal(
            packageFile = packageFile,
            scriptsRoot = scriptsRoot,
            source = SOURCE_MARKETPLACE,
            errorPrefix = "marketplace"
        )
    }

    /**
     * Same pipeline as install, but the manifest is tagged IMPORTED.
     */
    fun importPackage(
        packageFile: File,
        scriptsRoot: File
    ): AutomationScriptPackageInstallResult {
        return installInternal(
            packageFile = packageFile,
            scriptsRoot = scriptsRoot,
            source = SOURCE_IMPORTED,
            errorPrefix = "imported"
        )
    }

    /**
     * Steps run in a fixed order because each depends on the last: the ID that names the staging
     * and final directories is known only after manifest.json is read from the unpacked archive.
     * Early returns inside the try still pass through the finally, so staging is removed on those
     * paths too.
     */
    private fun installInternal(
        packageFile: File,
        scriptsRoot: File,
        source: String,
        errorPrefix: String
    ): AutomationScriptPackageInstallResult {
        // Cheap checks on the archive file and the root run before any directory is created, so
        // these failures leave nothing behind.
        validatePackageFile(packageFile)?.let { error ->
            return failure(error)
        }

        prepareScriptsRoot(scriptsRoot)?.let { error ->
            return failure(error)
        }

        // Staging sits inside scriptsRoot, so the staged and final directories share a parent and
        // the later renameTo can move the package in one step instead of copying it.
        val temporaryRoot = try {
            createTemporaryDirectory(scriptsRoot)
        } catch (error: Throwable) {
            return failure(error.message ?: "Unable to create temporary installation directory.")
        }

        return try {
            val extractionResult = extractPackage(
                packageFile = packageFile,
                destination = temporaryRoot
            )

            if (!extractionResult.success) {
                return failure(extractionResult.error ?: "Failed to extract PBX package.")
            }

            // manifest.json must sit at the archive root; one nested inside a folder is not found
            // here.
            val manifestFile = File(temporaryRoot, "manifest.json")
            val manifest = readManifest(manifestFile)
                ?: return failure("Unable to read manifest.json.")

            // A number or boolean id is read as its text, e.g. "id": 42 gives "42"; a JSON null,
            // array or object gives null and ends the install.
            val scriptId = stringValue(manifest, "id")
                ?: return failure("Manifest does not contain a valid script ID.")

            // The ID becomes a directory name under both staging and the scripts root, so it is
            // checked before any File is built from it.
            validateScriptId(scriptId)?.let { error ->
                return failure(error, scriptId = scriptId)
            }

            // A missing, null or blank name falls back to the ID, e.g. name "  " with id "shop"
            // gives "shop".
            val scriptName = stringValue(manifest, "name")
                ?.takeIf { value -> value.isNotBlank() }
                ?: scriptId

            try {
                // Written into the staged copy, so the installed manifest carries the source
                // without a second write.
                forceSource(
                    manifestFile = manifestFile,
                    manifest = manifest,
                    source = source
                )
            } catch (error: Throwable) {
                return failure(
                    "Unable to update manifest source: ${error.message ?: "unknown error"}",
                    scriptName = scriptName,
                    scriptId = scriptId
                )
            }

            // Created inside staging next to the unpacked files; if the archive already has a
            // top-level entry with this name, mkdir returns false and the install stops here.
            val packageDirectory = File(temporaryRoot, scriptId)

            val packageDirectoryCreated = packageDirectory.mkdir()
            if (!packageDirectoryCreated) {
                return failure(
                    "Unable to create temporary package directory.",
                    scriptName = scriptName,
                    scriptId = scriptId
                )
            }

            // Afterwards the staging layout matches scriptsRoot/ID, so the same
            // AutomationScriptDirectory shape addresses both locations.
            moveExtractedContents(
                temporaryRoot = temporaryRoot,
                packageDirectory = packageDirectory
            )?.let { error ->
                return failure(error, scriptName = scriptName, scriptId = scriptId)
            }

            // Runs against the staged copy before scriptsRoot is touched, so a package that fails
            // here leaves any installed version unchanged.
            val temporaryPackageValidation = AutomationScriptPackageValidator.validate(
                AutomationScriptDirectory(
                    scriptsRoot = temporaryRoot,
                    scriptId = scriptId
                )
            )

            if (!temporaryPackageValidation.isValid) {
                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = scriptName,
                    scriptId = scriptId,
                    errors = temporaryPackageValidation.errors,
                    warnings = temporaryPackageValidation.warnings
                )
            }

            // Whether this directory exists decides between a fresh install and an in-place
            // update.
            val finalPackageDirectory = File(scriptsRoot, scriptId)

            if (!finalPackageDirectory.exists()) {
                try {
                    // On success packageDirectory no longer exists; the finally then clears
                    // whatever is left of staging.
                    moveDirectoryOrFileWithFallback(
                        source = packageDirectory,
                        destination = finalPackageDirectory
                    )
                } catch (error: Throwable) {
                    // Removes whatever a partial copy fallback left, so no half-installed
                    // directory keeps the ID.
                    safeDelete(finalPackageDirectory)
                    return failure(
                        "Unable to install $errorPrefix automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }

                // Logs and session entries were skipped during extraction, so a fresh install gets
                // them here, empty; a failure removes the whole new install.
                ensureLocalRuntimeDirectories(finalPackageDirectory)?.let { error ->
                    safeDelete(finalPackageDirectory)
                    return failure(error, scriptName = scriptName, scriptId = scriptId)
                }
            } else {
                // A plain file at the ID's path is reported, not replaced.
                if (!finalPackageDirectory.isDirectory) {
                    return failure(
                        "Installed script path is not a directory: ${finalPackageDirectory.absolutePath}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }

                try {
                    // Errors reach this catch after updateExistingPackage has already tried to
                    // restore its backup.
                    updateExistingPackage(
                        stagedPackage = packageDirectory,
                        installedPackage = finalPackageDirectory
                    )
                } catch (error: Throwable) {
                    return failure(
                        "Unable to safely update $errorPrefix automation package: ${error.message ?: "unknown error"}",
                        scriptName = scriptName,
                        scriptId = scriptId
                    )
                }
            }

            // Checks the directory as it is now installed, which after an update includes items
            // the package did not replace.
            val finalPackageValidation = AutomationScriptPackageValidator.validate(
                AutomationScriptDirectory(
                    scriptsRoot = scriptsRoot,
                    scriptId = scriptId
                )
            )

            if (!finalPackageValidation.isValid) {
                return AutomationScriptPackageInstallResult(
                    success = false,
                    scriptName = scriptName,
                    scriptId = scriptId,
                    errors = finalPackageValidation.errors,
                    warnings = finalPackageValidation.warnings
                )
            }

            // Only a success carries directory, and its warnings come from the final check rather
            // than the staged one.
            AutomationScriptPackageInstallResult(
                success = true,
                directory = AutomationScriptDirectory(
                    scriptsRoot = scriptsRoot,
                    scriptId = scriptId
                ),
                scriptName = scriptName,
                scriptId = scriptId,
                warnings = finalPackageValidation.warnings
            )
        } catch (error: Throwable) {
            // Catches anything not handled above, such as an exception thrown by the validator;
            // the script name and ID are not kept in this result.
            failure(
                message = error.message ?: "Failed to install PBX package."
            )
        } finally {
            // Runs on every path after staging was created, including the early returns above.
            safeDelete(temporaryRoot)
        }
    }

    /**
     * Backs up, replaces, validates, then drops the backup; any failure once the backup is whole
     * deletes the installed directory and moves the backup back. It rethrows the original error
     * when the rollback worked, or an IllegalStateException carrying the rollback message, with
     * the original as cause, when it did not.
     */
    private fun updateExistingPackage(
        stagedPackage: File,
        installedPackage: File
    ) {
        val parent = installedPackage.parentFile
            ?: throw IllegalStateException("Unable to determine installed package parent directory.")

        // Backup of the installed package, restored if the update fails.
        val backupPackage = File(
            parent,
            ".${installedPackage.name}_backup_${System.nanoTime()}"
        )

        // Set once the backup is whole. Until then the installed package is untouched, so a failure
        // only removes the partial backup and needs no rollback.
        var backedUp = false

        try {
            // copyDirectory writes into a fresh name, and the nanoTime suffix keeps it apart from
            // any earlier backup left beside the package.
            copyDirectory(
                source = installedPackage,
                destination = backupPackage
            )
            backedUp = true

            // May stop partway, leaving some items new and some old; the catch below repairs that
            // from the backup.
            replacePackageContent(
                source = stagedPackage,
                destination = installedPackage
            )

            // The installed directory is addressed as its parent plus its own name, which equals
            // scriptsRoot plus the ID in installInternal.
            val installedValidation = AutomationScriptPackageValidator.validate(
                AutomationScriptDirectory(
                    scriptsRoot = parent,
                    scriptId = installedPackage.name
                )
            )

            // Turns validation errors into an exception so that the same rollback path runs, e.g.
            // errors ["a", "b"] give the message "a; b".
            if (!installedValidation.isValid) {
                throw IllegalStateException(
                    installedValidation.errors.joinToString("; ")
                )
            }

            safeDelete(backupPackage)
        } catch (error: Throwable) {
            // The copy failed before the installed package was changed, so only the partial backup
            // is removed.
            if (!backedUp) {
                safeDelete(backupPackage)
                throw error
            }

            var rollbackError: Throwable? = null

            try {
                // The old path must be gone first, because moveDirectoryOrFileWithFallback refuses
                // an existing destination.
                if (installedPackage.exists() && !installedPackage.deleteRecursively()) {
                    throw IllegalStateException(
                        "Unable to remove partially updated package."
                    )
                }

                if (!backupPackage.isDirectory) {
                    throw IllegalStateException(
                        "Backup package is missing; rollback cannot continue."
                    )
                }

                // Renames the backup back when possible; otherwise copies it and deletes the
                // backup itself.
                moveDirectoryOrFileWithFallback(
                    source = backupPackage,
                    destination = installedPackage
                )
            } catch (rollbackThrowable: Throwable) {
                rollbackError = rollbackThrowable
            } finally {
                // The backup is removed only after a successful rollback; otherwise it is the only
                // whole copy of the original package and stays.
                if (rollbackError == null) safeDelete(backupPackage)
            }

            // Keeps the update failure as the cause; installInternal reports only this outer
            // message.
            if (rollbackError != null) {
                throw IllegalStateException(
                    "Package update failed and rollback failed: ${rollbackError.message ?: "unknown rollback error"}",
                    error
                )
            }

            throw error
        }
    }

    /**
     * Replaces exactly three required files and three optional directories; anything else in the
     * installed package, such as logs or session, stays as it is.
     */
    private fun replacePackageContent(
        source: File,
        destination: File
    ) {
        replaceRequiredFile(
            source = File(source, "manifest.json"),
            destination = File(destination, "manifest.json")
        )

        replaceRequiredFile(
            source = File(source, "script.json"),
            destination = File(destination, "script.json")
        )

        replaceRequiredFile(
            source = File(source, "config.json"),
            destination = File(destination, "config.json")
        )

        replacePackageDirectory(
            source = File(source, "assets"),
            destination = File(destination, "assets")
        )

        replacePackageDirectory(
            source = File(source, "data"),
            destination = File(destination, "data")
        )

        replacePackageDirectory(
            source = File(source, "scripts"),
            destination = File(destination, "scripts")
        )
    }

    /**
     * A missing required file throws before its destination is touched, though files handled
     * earlier may already be new; rollback in updateExistingPackage covers that mix.
     */
    private fun replaceRequiredFile(
        source: File,
        destination: File
    ) {
        if (!source.isFile) {
            throw IllegalStateException("PBX package is missing required file: ${source.name}")
        }

        destination.parentFile?.let { parent ->
            if (!parent.exists()) {
                val created = parent.mkdirs()
                if (!created) {
                    throw IllegalStateException("Unable to create destination directory: ${parent.absolutePath}")
                }
            }
        }

        // File.copyTo without overwrite throws if the target exists, so the old file is removed
        // first.
        if (destination.exists()) {
            val deleted = destination.delete()
            if (!deleted) {
                throw IllegalStateException("Unable to replace file: ${destination.absolutePath}")
            }
        }

        source.copyTo(target = destination)
    }

    /**
     * The installed directory is removed even when the package lacks one, e.g. an update without
     * data deletes the installed data directory.
     */
    private fun replacePackageDirectory(
        source: File,
        destination: File
    ) {
        if (destination.exists()) {
            val deleted = destination.deleteRecursively()
            if (!deleted) {
                throw IllegalStateException("Unable to remove old package directory: ${destination.absolutePath}")
            }
        }

        if (!source.exists()) {
            return
        }

        if (!source.isDirectory) {
            throw IllegalStateException("PBX package path is not a directory: ${source.name}")
        }

        copyDirectory(
            source = source,
            destination = destination
        )
    }

    /**
     * Copies every key in order, then puts source last, replacing any source value already there.
     * The file is rewritten as compact JSON, so the package's own spacing and layout are not kept.
     */
    private fun forceSource(
        manifestFile: File,
        manifest: JsonObject,
        source: String
    ) {
        val updatedManifest = buildJsonObject {
            manifest.forEach { key, value ->
                put(key, value)
            }

            put(
                "source",
                JsonPrimitive(source)
            )
        }

        manifestFile.writeText(
            text = updatedManifest.toString(),
            charset = Charsets.UTF_8
        )
    }

    /**
     * Moves each unpacked top-level item into packageDirectory, stopping at the first failure and
     * returning its message; null means every item moved.
     */
    private fun moveExtractedContents(
        temporaryRoot: File,
        packageDirectory: File
    ): String? {
        val children = temporaryRoot.listFiles()
            ?: return "Unable to read extracted PBX package contents."

        children.forEach { child ->
            if (child.absoluteFile == packageDirectory.absoluteFile) {
                // packageDirectory is itself a child of temporaryRoot and must not be moved into
                // itself.
                return@forEach
            }

            val destination = File(packageDirectory, child.name)

            try {
                moveDirectoryOrFileWithFallback(
                    source = child,
                    destination = destination
                )
            } catch (error: Throwable) {
                return error.message
                    ?: "Unable to prepare temporary automation package."
            }
        }

        return null
    }

    /**
     * Open and read errors, including malformed zip data, come back as a failed ExtractionResult
     * rather than an exception; use closes the three streams in reverse order.
     */
    private fun extractPackage(
        packageFile: File,
        destination: File
    ): ExtractionResult {
        return try {
            FileInputStream(packageFile).use { fileInputStream ->
                BufferedInputStream(fileInputStream).use { bufferedInputStream ->
                    ZipInputStream(bufferedInputStream).use { zipInputStream ->
                        extractEntries(
                            zipInputStream = zipInputStream,
                            destination = destination
                        )
                    }
                }
            }
        } catch (error: Throwable) {
            ExtractionResult(
                success = false,
                error = error.message ?: "Unable to extract PBX package."
            )
        }
    }

    /**
     * Checks entries in stream order and stops at the first bad one, so earlier entries can remain
     * on disk; installInternal deletes staging in every case.
     */
    private fun extractEntries(
        zipInputStream: ZipInputStream,
        destination: File
    ): ExtractionResult {
        // Holds normalized paths, so "a\\b" and "a/b" count as the same entry.
        val seenPaths = mutableSetOf<String>()

        // The canonical form resolves symlinks and dot segments, so the prefix test below compares
        // real locations.
        val destinationCanonicalPath = destination.canonicalFile.toPath()

        while (true) {
            val entry = zipInputStream.nextEntry ?: break

            // Example: "assets\\icon.png" becomes "assets/icon.png".
            val normalizedPath = entry
                .name
                .replace('\\', '/')
                .trimStart('/')

            // Catches names made only of slashes or blanks, e.g. "/" normalizes to "".
            if (normalizedPath.isBlank()) {
                zipInputStream.closeEntry()

                return ExtractionResult(
                    success = false,
                    error = "PBX package contains an empty path."
                )
            }

            // Leading slashes are tested on the raw name because trimStart already removed them
            // from normalizedPath; a drive prefix such as "C:/x" is caught on the normalized form.
            if (entry.name.startsWith("/") ||
                entry.name.startsWith("\\") ||
                normalizedPath.matches(Regex("""^[A-Za-z]:/.*"""))
            ) {
                zipInputStream.closeEntry()

                return ExtractionResult(
                    success = false,
                    error = "PBX package contains an absolute path."
                )
            }

            // Local runtime directories are never taken from the package.
            val topLevelEntry = normalizedPath.substringBefore('/')
            if (topLevelEntry.equals(LOGS_DIRECTORY, ignoreCase = true) ||
                topLevelEntry.equals(SESSION_DIRECTORY, ignoreCase = true)
            ) {
                zipInputStream.closeEntry()
                continue
            }

            // Skipped runtime entries never reach this set, so repeats among them are not
            // reported.
            if (!seenPaths.add(normalizedPath)) {
                zipInputStream.closeEntry()

                return ExtractionResult(
                    success = false,
                    error = "PBX package contains duplicate path: $normalizedPath"
                )
            }

            // Path.startsWith compares whole components, so "../x" resolves outside destination
            // and fails, and a sibling named "dest2" does not pass as "dest".
            val outputFile = File(destination, normalizedPath)
            val outputCanonicalPath = outputFile.canonicalFile.toPath()

            if (!outputCanonicalPath.startsWith(destinationCanonicalPath)) {
                zipInputStream.closeEntry()

                return ExtractionResult(
                    success = false,
                    error = "PBX package contains an unsafe file path."
                )
            }

            // A directory already created as the parent of an earlier file counts as created.
            if (entry.isDirectory) {
                val created = outputFile.exists() || outputFile.mkdirs()
                if (!created) {
                    zipInputStream.closeEntry()

                    return ExtractionResult(
                        success = false,
                        error = "Unable to create package directory: ${outputFile.absolutePath}"
                    )
                }

                zipInputStream.closeEntry()
                continue
            }

            outputFile.parentFile?.let { parent ->
                if (!parent.exists()) {
                    val created = parent.mkdirs()
                    if (!created) {
                        zipInputStream.closeEntry()

                        return ExtractionResult(
                            success = false,
                            error = "Unable to create package directory: ${parent.absolutePath}"
                        )
                    }
                }
            }

            // Catches clashes that the set misses, such as a file entry "x" after a directory
            // entry "x/", or names that differ only in case on a case-insensitive file system.
            if (outputFile.exists()) {
                zipInputStream.closeEntry()

                return ExtractionResult(
                    success = false,
                    error = "PBX package path already exists: $normalizedPath"
                )
            }

            // Copies only the current entry's bytes, since ZipInputStream reports end of stream at
            // the end of each entry.
            FileOutputStream(outputFile).use { output ->
                zipInputStream.copyTo(output)
            }

            zipInputStream.closeEntry()
        }

        return ExtractionResult(
            success = true
        )
    }

    /**
     * The first failing check wins: missing or not a file, then wrong extension (compared
     * case-insensitively, so "a.PBX" passes), then zero length.
     */
    private fun validatePackageFile(packageFile: File): String? {
        if (!packageFile.isFile) {
            return "PBX package does not exist: ${packageFile.absolutePath}"
        }

        if (!packageFile.extension.equals("pbx", ignoreCase = true)) {
            return "Invalid package file extension. Expected .pbx."
        }

        if (packageFile.length() <= 0L) {
            return "PBX package is empty."
        }

        return null
    }

    /**
     * Creates the root when it is absent; an existing plain file at that path is rejected.
     */
    private fun prepareScriptsRoot(scriptsRoot: File): String? {
        if (!scriptsRoot.exists()) {
            val created = scriptsRoot.mkdirs()
            if (!created) {
                return "Unable to create scripts directory: ${scriptsRoot.absolutePath}"
            }
        }

        if (!scriptsRoot.isDirectory) {
            return "Scripts root is not a directory: ${scriptsRoot.absolutePath}"
        }

        return null
    }

    /**
     * The first character must be a letter or digit, and the rest letters, digits, dot, underscore
     * or hyphen; e.g. "shop_v2.1" passes, while ".x", "-x", "a/b" and "a b" fail.
     */
    private fun validateScriptId(scriptId: String): String? {
        if (scriptId.isBlank()) {
            return "Manifest contains an empty script ID."
        }

        if (scriptId == "." || scriptId == "..") {
            return "Manifest contains an invalid script ID: $scriptId"
        }

        val valid = scriptId.matches(
            Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")
        )

        if (!valid) {
            return "Manifest contains an invalid script ID: $scriptId"
        }

        return null
    }

    /**
     * Returns the first problem as a message, or null when both directories exist; a plain file
     * named logs or session counts as a problem.
     */
    private fun ensureLocalRuntimeDirectories(packageDirectory: File): String? {
        val logs = File(packageDirectory, LOGS_DIRECTORY)

        if (!logs.exists()) {
            val created = logs.mkdirs()
            if (!created) {
                return "Unable to create logs directory: ${logs.absolutePath}"
            }
        }

        if (!logs.isDirectory) {
            return "Logs path is not a directory: ${logs.absolutePath}"
        }

        val session = File(packageDirectory, SESSION_DIRECTORY)

        if (!session.exists()) {
            val created = session.mkdirs()
            if (!created) {
                return "Unable to create session directory: ${session.absolutePath}"
            }
        }

        if (!session.isDirectory) {
            return "Session path is not a directory: ${session.absolutePath}"
        }

        return null
    }

    /**
     * mkdir returns false when the name is taken, so up to ten names are tried, each with a fresh
     * nanoTime and the attempt number, before error throws IllegalStateException.
     */
    private fun createTemporaryDirectory(scriptsRoot: File): File {
        var attempt = 0

        while (attempt < 10) {
            val candidate = File(
                scriptsRoot,
                ".pbx_install_${System.nanoTime()}_$attempt"
            )

            val created = candidate.mkdir()
            if (created) {
                return candidate
            }

            attempt += 1
        }

        error("Unable to create temporary installation directory.")
    }

    /**
     * Never overwrites: a missing source or an existing destination throws. It tries a rename
     * first, then a copy plus source delete; if that delete fails, the copy is removed and the
     * call throws, leaving the source as the single copy.
     */
    private fun moveDirectoryOrFileWithFallback(
        source: File,
        destination: File
    ) {
        if (!source.exists()) {
            throw IllegalStateException("Source does not exist: ${source.absolutePath}")
        }

        if (destination.exists()) {
            throw IllegalStateException("Destination already exists: ${destination.absolutePath}")
        }

        if (source.renameTo(destination)) {
            return
        }

        if (source.isDirectory) {
            copyDirectory(
                source = source,
                destination = destination
            )
        } else {
            destination.parentFile?.let { parent ->
                if (!parent.exists()) {
                    val created = parent.mkdirs()
                    if (!created) {
                        throw IllegalStateException(
                            "Unable to create destination directory: ${parent.absolutePath}"
                        )
                    }
                }
            }

            source.copyTo(target = destination)
        }

        if (!destination.exists()) {
            throw IllegalStateException("Unable to create destination: ${destination.absolutePath}")
        }

        val sourceDeleted = if (source.isDirectory) {
            source.deleteRecursively()
        } else {
            source.delete()
        }

        if (!sourceDeleted) {
            safeDelete(destination)

            throw IllegalStateException("Unable to remove source after copy: ${source.absolutePath}")
        }
    }

    /**
     * Merges into an existing destination directory but throws on any child name already present
     * there, so no file is overwritten; subdirectories are copied depth-first.
     */
    private fun copyDirectory(
        source: File,
        destination: File
    ) {
        if (!source.isDirectory) {
            throw IllegalStateException("Source is not a directory: ${source.absolutePath}")
        }

        if (!destination.exists()) {
            val created = destination.mkdirs()
            if (!created) {
                throw IllegalStateException("Unable to create destination directory: ${destination.absolutePath}")
            }
        }

        if (!destination.isDirectory) {
            throw IllegalStateException("Destination is not a directory: ${destination.absolutePath}")
        }

        val children = source.listFiles()
            ?: throw IllegalStateException("Unable to read source directory: ${source.absolutePath}")

        children.forEach { child ->
            val childDestination = File(destination, child.name)

            if (childDestination.exists()) {
                throw IllegalStateException("Destination already contains: ${childDestination.absolutePath}")
            }

            if (child.isDirectory) {
                copyDirectory(
                    source = child,
                    destination = childDestination
                )
            } else {
                child.copyTo(
                    target = childDestination
                )
            }
        }
    }

    /**
     * Returns null for a missing file, unreadable or malformed text, or a top-level value that is
     * not an object, such as an array.
     */
    private fun readManifest(file: File): JsonObject? {
        if (!file.isFile) {
            return null
        }

        return try {
            val element = json.parseToJsonElement(
                file.readText(Charsets.UTF_8)
            )

            element as? JsonObject
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * A string primitive yields its unquoted text, and contentOrNull yields null for a JSON null.
     */
    private fun stringValue(
        obj: JsonObject,
        key: String
    ): String? {
        val element: JsonElement? = obj[key]

        return (element as? JsonPrimitive)
            ?.contentOrNull
    }

    /**
     * Used on cleanup paths where the caller already has a result or error to report, so a partial
     * delete leaves the remainder without notice.
     */
    private fun safeDelete(file: File) {
        try {
            if (file.exists()) {
                file.deleteRecursively()
            }
        } catch (_: Throwable) {
            // Best-effort deletion; failures are ignored.
        }
    }

    /**
     * Wraps one message as a failed result; name and ID stay null when the failure happens before
     * they are known.
     */
    private fun failure(
        message: String,
        scriptName: String? = null,
        scriptId: String? = null
    ): AutomationScriptPackageInstallResult {
        return AutomationScriptPackageInstallResult(
            success = false,
            scriptName = scriptName,
            scriptId = scriptId,
            errors = listOf(message)
        )
    }

    /**
     * Internal outcome of extraction; error is set only when success is false.
     */
    private data class ExtractionResult(
        val success: Boolean,
        val error: String? = null
    )
}
