package com.zalrelia.browser.browser.pages.internal.automation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The automation page: build or import a script, start or stop the enabled one in this tab, and
 * manage the installed packages (details, enable, edit, export, logout, uninstall).
 */
@Composable
fun BrowserAutomationPage(
    context: BrowserPageContext
) {
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()
    val scripts by AutomationManager.installedScripts.collectAsState()
    val enabledScript by AutomationManager.enabledScript.collectAsState()
    val runningScript by AutomationManager.runningScript.collectAsState()

    val pendingExportFile = remember { mutableStateOf<File?>(null) }
    val logoutScript = remember { mutableStateOf<AutomationScript?>(null) }
    val uninstallScript = remember { mutableStateOf<AutomationScript?>(null) }

    // exportAutomation builds the package into the cache and keeps it in pendingExportFile; the
    // chosen document receives a copy and the cache file is deleted either way.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: Uri? ->
        val file = pendingExportFile.value ?: return@rememberLauncherForActivityResult
        pendingExportFile.value = null
        scope.launch(Dispatchers.IO) {
            val message = runCatching {
                if (uri != null) {
                    androidContext.contentResolver.openOutputStream(uri)!!.use { output ->
                        file.inputStream().use { it.copyTo(output) }
                    }
                    "Automation exported"
                } else {
                    null
                }
            }.getOrElse { "Export failed: ${it.message ?: "Unknown error"}" }
            file.delete()
            if (message != null) showToast(androidContext, message)
        }
    }

    // The installer takes only .pbx files, so the picked document is copied to one first.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch(Dispatchers.IO) {
            val packageFile = File.createTempFile("pbx_import_", ".pbx", androidContext.cacheDir)
            val message = runCatching {
                androidContext.contentResolver.openInputStream(uri)!!.use { input ->
                    packageFile.outputStream().use { input.copyTo(it) }
                }
                val result = AutomationManager.importPackage(packageFile)
                if (result.success) {
                    "Imported ${result.scriptName}"
                } else {
                    "Import failed: ${result.errors.joinToString("\n")}"
                }
            }.getOrElse { "Import failed: ${it.message ?: "Unknown error"}" }
            packageFile.delete()
            showToast(androidContext, message)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(content = AutomationPageSlots.automationHeader)

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { BrowserRouter.navigate(context.tab.id, BrowserRoutes.SCRIPT_BUILDER) },
                    content = AutomationPageSlots.buildScriptButtonLabel
                )
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("*/*")) },
                    content = AutomationPageSlots.importScriptButtonLabel
                )
            }
        }

        item(content = AutomationPageSlots.activeAutomationTitle)

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val script = enabledScript
                    if (script == null) {
                        Text("No automation enabled")
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(script.name, modifier = Modifier.weight(1f))
                            Switch(
                                checked = true,
                                onCheckedChange = { toggleAutomation(scope, script, it) }
                            )
                        }
                        // Start runs the enabled script in this page's tab.
                        if (runningScript != null) {
                            Button(onClick = { AutomationManager.stop() }, content = AutomationPageSlots.stopButtonLabel)
                        } else {
                            Button(
                                onClick = {
                                    if (!AutomationManager.start(context.tab)) {
                                        Toast.makeText(androidContext, "Automation could not start", Toast.LENGTH_LONG).show()
                                    }
                                },
                                content = AutomationPageSlots.startButtonLabel
                            )
                        }
                    }
                }
            }
        }

        item(content = AutomationPageSlots.installedPackagesTitle)

        if (scripts.isEmpty()) {
            item(content = AutomationPageSlots.noPackagesCard)
        } else {
            items(
                count = scripts.size,
                key = { index -> scripts[index].id }
            ) { index ->
                AutomationItem(
                    items = scripts,
                    context = context,
                    scope = scope,
                    androidContext = androidContext,
                    exportLauncher = exportLauncher,
                    pendingExportFile = pendingExportFile,
                    logoutScript = logoutScript,
                    uninstallScript = uninstallScript,
                    index = index
                )
            }
        }
    }

    uninstallScript.value?.let { script ->
        AlertDialog(
            onDismissRequest = { uninstallScript.value = null },
            title = AutomationPageSlots.uninstallDialogTitle,
            text = { Text("${script.name} and its files will be removed.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            val uninstalled = AutomationManager.uninstall(script.id)
                            uninstallScript.value = null
                            if (!uninstalled) showToast(androidContext, "Uninstall failed: ${script.name}")
                        }
                    },
                    content = AutomationPageSlots.uninstallButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { uninstallScript.value = null }, content = AutomationPageSlots.uninstallCancelButtonLabel)
            }
        )
    }

    logoutScript.value?.let { script ->
        AlertDialog(
            onDismissRequest = { setLogoutScript(logoutScript, null) },
            title = { Text(script.name) },
            text = AutomationPageSlots.logoutDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        // logout refuses a running script or one that is not signed in.
                        if (!AutomationManager.logout(script.id)) {
                            Toast.makeText(androidContext, "Logout failed: ${script.name}", Toast.LENGTH_LONG).show()
                        }
                        setLogoutScript(logoutScript, null)
                    },
                    content = AutomationPageSlots.logoutButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { setLogoutScript(logoutScript, null) }, content = AutomationPageSlots.logoutCancelButtonLabel)
            }
        )
    }
}

/**
 * One installed package: a tap opens its details; the switch enables it; the icons edit, export,
 * log out and uninstall it.
 */
@Composable
internal fun AutomationPackageCard(
    script: AutomationScript,
    onOpen: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onExport: () -> Unit,
    onLogout: () -> Unit,
    onUninstall: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(script.name, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "v${script.version} · ${script.author} · ${script.source.name}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Switch(checked = script.enabled, onCheckedChange = onEnabledChange)
            }
            Row {
                IconButton(onClick = onEdit, content = AutomationPageSlots.editIcon)
                IconButton(onClick = onExport, content = AutomationPageSlots.exportIcon)
                IconButton(onClick = onLogout, content = AutomationPageSlots.logoutIcon)
                IconButton(onClick = onUninstall, content = AutomationPageSlots.uninstallIcon)
            }
        }
    }
}

private suspend fun showToast(context: Context, message: String) {
    withContext(Dispatchers.Main) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
