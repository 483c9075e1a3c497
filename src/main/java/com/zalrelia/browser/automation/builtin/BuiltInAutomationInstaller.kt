/*
 * Installs an automation package shipped in the app assets into script storage, at most once.
 * install copies the asset tree to a scratch folder in the cache directory and checks its manifest
 * for the expected ID and marketplace source. It then either reports the copy already in storage,
 * or creates a storage entry and copies the package into it. The scratch folder is deleted in the
 * finally block whenever it was created. Failures come back as an InstallResult with success false
 * rather than being thrown.
 */
package com.zalrelia.browser.automation.builtin

import android.content.Context
import android.util.Log
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manifest.ManifestParser
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Installs the PBX SM Automation Marketplace package bundled in the app assets.
 */
class BuiltInAutomationInstaller(
    context: Context
) {

    /**
     * Outcome of install: success with installed true means a new copy was written, and success
     * with installed false means an existing copy was found. updated is never set true by this
     * class, and error carries the message whenever success is false.
     */
    data class InstallResult(
        val success: Boolean,
        val installed: Boolean = false,
        val updated: Boolean = false,
        val script: AutomationScript? = null,
        val error: String? = null
    )

    /**
     * The application context is kept so the installer does not hold on to an activity or other
     * short-lived context.
     */
    private val appContext = context.applicationContext
    private val storage = AutomationScriptStorage(appContext)

    /**
     * Copies the bundled automation into storage only when it is missing.
     * Existing installations are never overwritten.
     */
    suspend fun install(): InstallResult {
        // Declared outside the try so the finally block can remove the scratch folder; it stays
        // null if the asset check returns early, so nothing is deleted then.
        var tempDirectory: File? = null

        return try {
            if (!assetDirectoryExists(BUILT_IN_ASSET_DIRECTORY)) {
                return InstallResult(
                    success = false,
                    error = "Built-in Marketplace automation asset directory not found: $BUILT_IN_ASSET_DIRECTORY"
                )
            }

            // The scratch folder has a fixed name, so leftovers from an earlier interrupted run
            // are wiped before copying to keep stale files out of the package.
            tempDirectory = File(appContext.cacheDir, TEMPORARY_DIRECTORY_NAME)

            if (tempDirectory.exists()) {
                tempDirectory.deleteRecursively()
            }

            copyAssetDirectory(BUILT_IN_ASSET_DIRECTORY, tempDirectory)

            val packageManifestFile = File(tempDirectory, MANIFEST_FILE_NAME)

            if (!packageManifestFile.isFile) {
                return InstallResult(
                    success = false,
                    error = "Built-in Marketplace automation manifest.json not found."
                )
            }

            // Parsing or validation failures throw and become a failed result in the outer catch;
            // no storage entry exists yet at this point, so nothing needs rolling back.
            val packageManifest = ManifestParser().parse(packageManifestFile)

            packageManifest.validate()

            // The asset folder path is built from the expected ID, so this guards against a
            // manifest inside that folder declaring a different ID.
            if (packageManifest.id != BUILT_IN_SCRIPT_ID) {
                return InstallResult(
                    success = false,
                    error =
                        "Invalid built-in automation ID. " +
                            "Expected: $BUILT_IN_SCRIPT_ID, actual: ${packageManifest.id}"
                )
            }

            if (packageManifest.source != ScriptSource.MARKETPLACE) {
                return InstallResult(
                    success = false,
                    error = "Invalid built-in automation source. Expected ScriptSource.MARKETPLACE."
                )
            }

            // An existing entry ends the install here: nothing is copied or overwritten, and the
            // stored manifest, not the bundled one, builds the returned script, so the logged
            // version is the installed one.
            val existingDirectory = storage.getDirectory(BUILT_IN_SCRIPT_ID)

            if (existingDirectory != null) {
                val installedManifest = storage.readManifest(existingDirectory)
                    ?: return InstallResult(
                        success = false,
                        error = "Existing PBX SM Automation package has no valid manifest."
                    )

                if (installedManifest.id != BUILT_IN_SCRIPT_ID) {
                    return InstallResult(
                        success = false,
                        error = "Existing PBX SM Automation directory contains an invalid script ID."
                    )
                }

                // The returned script is built disabled in this branch and in the fresh-install
                // branch alike.
                val script = AutomationScript.fromManifest(
                    manifest = installedManifest,
                    directory = existingDirectory,
                    enabled = false
                )

                Log.i(
                    TAG,
                    "PBX SM Automation already installed: ${script.id} v${script.version}"
                )

                return InstallResult(
                    success = true,
                    installed = false,
                    updated = false,
                    script = script
                )
            }

            // From here on a storage entry exists, so the inner try removes it on any failure
            // rather than leave a half-copied package for the existing-entry branch to pick up on
            // the next run.
            val installedDirectory = storage.createWithId(BUILT_IN_SCRIPT_ID)

            try {
                copyPackageContent(
                    source = tempDirectory,
                    destination = installedDirectory.root
                )

                installedDirectory.ensureRequiredDirectories()

                // The manifest is read again from the storage copy and rechecked, so the result
                // reflects what actually landed in storage rather than the scratch copy.
                val installedManifest = storage.readManifest(installedDirectory)
                    ?: throw IOException("Failed to read installed PBX SM Automation manifest.")

                installedManifest.validate()

                if (installedManifest.id != BUILT_IN_SCRIPT_ID) {
                    throw IOException(
                        "Installed PBX SM Automation manifest has an unexpected script ID."
                    )
                }

                if (installedManifest.source != ScriptSource.MARKETPLACE) {
                    throw IOException(
                        "Installed PBX SM Automation manifest must use ScriptSource.MARKETPLACE."
                    )
                }

                val script = AutomationScript.fromManifest(
                    manifest = installedManifest,
                    directory = installedDirectory,
                    enabled = false
                )

                Log.i(
                    TAG,
                    "Built-in Marketplace automation installed: ${script.id} v${script.version}"
                )

                InstallResult(
                    success = true,
                    installed = true,
                    updated = false,
                    script = script
                )
            } catch (throwable: Throwable) {
                // Rolls back the new entry, then rethrows so the outer catch logs the error and
                // builds the failed result.
                installedDirectory.root.deleteRecursively()
                throw throwable
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "Failed to install built-in PBX SM Automation.", throwable)

            // A throwable without a message falls back to a generic text, so error is set on every
            // failed result.
            InstallResult(
                success = false,
                error = throwable.message
                    ?: "Unknown built-in automation installation error."
            )
        } finally {
            // Runs after every return inside the try, including the already-installed one, so the
            // scratch copy is removed before the call returns.
            tempDirectory?.let { directory ->
                if (directory.exists()) {
                    directory.deleteRecursively()
                }
            }
        }
    }

    /**
     * AssetManager.list returns an empty array both for a missing path and for a plain file, so
     * only a folder with at least one entry counts as present; an IOException is also read as
     * absent.
     */
    private fun assetDirectoryExists(path: String): Boolean {
        return try {
            val assetList = appContext.assets.list(path)

            assetList != null && assetList.isNotEmpty()
        } catch (exception: IOException) {
            false
        }
    }

    /**
     * Walks the asset tree depth first, mirroring it under destination. For example, a child
     * manifest.json with no listed children is opened and copied as a file, while a child folder
     * recurses with its name appended to both paths.
     */
    private fun copyAssetDirectory(
        assetPath: String,
        destination: File
    ) {
        if (!destination.exists() && !destination.mkdirs()) {
            throw IOException("Unable to create directory: ${destination.absolutePath}")
        }

        val children = appContext.assets.list(assetPath).orEmpty()

        children.forEach { child ->
            val childAssetPath = "$assetPath/$child"
            val childDestination = File(destination, child)
            val nestedChildren = appContext.assets.list(childAssetPath).orEmpty()

            // The asset API has no directory test, so an entry with no listed children is treated
            // as a file.
            if (nestedChildren.isEmpty()) {
                copyAssetFile(
                    assetPath = childAssetPath,
                    destination = childDestination
                )
            } else {
                copyAssetDirectory(
                    assetPath = childAssetPath,
                    destination = childDestination
                )
            }
        }
    }

    private fun copyAssetFile(
        assetPath: String,
        destination: File
    ) {
        // The mkdirs result is ignored here; if the parent cannot be created, FileOutputStream
        // fails and the exception propagates up to install.
        destination.parentFile?.mkdirs()

        // use closes both streams even if copyTo throws partway through.
        appContext.assets.open(assetPath).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Copies the top level of the scratch folder into the storage root, replacing any same-named
     * files already there.
     */
    private fun copyPackageContent(
        source: File,
        destination: File
    ) {
        if (!destination.exists() && !destination.mkdirs()) {
            throw IOException("Unable to create destination directory: ${destination.absolutePath}")
        }

        // listFiles returns null if source is not a readable directory; then nothing is copied,
        // and the later manifest read decides the outcome.
        source.listFiles()?.forEach { child ->
            // Runtime state is never copied into the installed package
            if (
                child.name == "logs" ||
                child.name == "session" ||
                child.name == "session.json" ||
                child.name == "temp"
            ) {
                return@forEach
            }

            val target = File(destination, child.name)

            // Only top-level names are filtered; a nested folder named logs inside a copied
            // directory is still copied by copyRecursively.
            if (child.isDirectory) {
                child.copyRecursively(
                    target = target,
                    overwrite = true
                )
            } else {
                child.copyTo(
                    target = target,
                    overwrite = true
                )
            }
        }
    }

    companion object {
        private const val TAG = "PBX_BUILT_IN_AUTOMATION"

        /**
         * Must equal the manifest id in both the bundled and the stored package; it also names the
         * asset folder and the storage entry.
         */
        private const val BUILT_IN_SCRIPT_ID =
            "pbx_sm_automation_v1_k1BxfCmLSdR66EH8"

        private const val BUILT_IN_ASSET_DIRECTORY =
            "automation/marketplace/$BUILT_IN_SCRIPT_ID"

        private const val MANIFEST_FILE_NAME =
            "manifest.json"

        /**
         * The name is fixed under cacheDir, so each run reuses the same path and clears it first.
         */
        private const val TEMPORARY_DIRECTORY_NAME =
            "pbx_sm_automation_builtin_temp"
    }
}
