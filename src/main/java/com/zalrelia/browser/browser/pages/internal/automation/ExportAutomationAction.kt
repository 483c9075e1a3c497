/*
 * Builds a .pbx package from a script's directory into a cache temp file on the IO dispatcher,
 * then either records it in pendingExportFile and opens the save launcher, or deletes it and shows
 * a toast.
 */
package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.storage.AutomationScriptPackageBuilder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun exportAutomation(
    scope: CoroutineScope,
    context: Context,
    script: AutomationScript,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    pendingExportFile: MutableState<File?>
) {
    scope.launch(Dispatchers.IO) {
        // createTempFile picks a unique name, so repeated exports never overwrite each other's
        // output.
        val output = File.createTempFile("pbx_export_", ".pbx", context.cacheDir)
        runCatching {
            val result = AutomationScriptPackageBuilder.build(
                scriptDirectory = script.directory,
                outputFile = output
            )
            // A build that reports success but returns no output file is still handled as a
            // failure.
            if (result.success && result.outputFile != null) {
                withContext(Dispatchers.Main) {
                    // This is set before launching, so the file is already recorded when the
                    // launcher reports its result.
                    pendingExportFile.value = result.outputFile
                    exportLauncher.launch("${script.name}.pbx")
                }
            } else {
                // Nothing will claim the temp file after a failed build, so it is removed here.
                output.delete()
                withContext(Dispatchers.Main) {
                    // An empty error list joins to a blank string, which ifBlank turns into
                    // "Unknown error".
                    Toast.makeText(
                        context,
                        "Export failed: ${result.errors.joinToString("\n").ifBlank { "Unknown error" }}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.onFailure {
            // This path covers exceptions thrown during the build itself.
            output.delete()
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context,
                    "Export failed: ${it.message ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
