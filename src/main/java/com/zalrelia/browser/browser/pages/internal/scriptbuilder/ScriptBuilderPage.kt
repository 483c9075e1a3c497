package com.zalrelia.browser.browser.pages.internal.scriptbuilder

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.AutomationScript
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.database.BuilderHistoryEntity
import com.zalrelia.browser.automation.manager.AutomationManager
import com.zalrelia.browser.automation.manifest.ScriptManifest
import com.zalrelia.browser.automation.manifest.ScriptSource
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.menu.BrowserRoutes
import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Script Builder: creates an empty BUILDER package from a name and opens it in the Script Editor;
 * below, the scripts built so far, newest edit first.
 */
@Composable
fun ScriptBuilderPage(
    context: BrowserPageContext
) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var history by remember { mutableStateOf(emptyList<BuilderHistoryEntity>()) }

    LaunchedEffect(Unit) {
        history = AutomationDatabaseProvider.builderHistoryDao(appContext).getAll()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Script Builder", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Script name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            onClick = {
                scope.launch {
                    val scriptId = scriptIdFor(name)
                    error = withContext(Dispatchers.IO) { createBuilderScript(appContext, name, scriptId) }
                    if (error == null) {
                        BrowserRouter.navigate(context.tab.id, "${BrowserRoutes.SCRIPT_EDITOR}?id=$scriptId")
                    }
                }
            }
        ) { Text("Create") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Text("History", style = MaterialTheme.typography.titleMedium)
        if (history.isEmpty()) {
            Text("No scripts built yet")
        }
        history.forEach { entry ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        BrowserRouter.navigate(context.tab.id, "${BrowserRoutes.SCRIPT_EDITOR}?id=${entry.scriptId}")
                    }
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(entry.name, style = MaterialTheme.typography.bodyLarge)
                    Text("${entry.scriptId} · v${entry.version}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * "My Script 2" -> "my_script_2": lower case, every run of other characters one underscore.
 */
private fun scriptIdFor(name: String): String =
    name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')

/**
 * Writes manifest.json, script.json (no steps) and config.json, registers the script and records
 * it in builder_history. Returns why the name was refused, or null when the script was created.
 */
private suspend fun createBuilderScript(context: Context, name: String, scriptId: String): String? {
    if (name.isBlank()) return "Enter a script name."
    val manifest = ScriptManifest(
        id = scriptId,
        name = name.trim(),
        version = "1.0.0",
        author = "Script Builder",
        source = ScriptSource.BUILDER
    )
    try {
        manifest.validate()
    } catch (exception: IllegalArgumentException) {
        return "Invalid script name: ${exception.message}"
    }
    val storage = AutomationScriptStorage(context)
    if (storage.getDirectory(scriptId) != null) return "A script named $scriptId already exists."

    val directory = storage.createWithId(scriptId)
    directory.ensureRequiredDirectories()
    File(directory.root, "manifest.json").writeText(
        buildJsonObject {
            put("id", manifest.id)
            put("name", manifest.name)
            put("version", manifest.version)
            put("author", manifest.author)
            put("source", manifest.source.name)
        }.toString()
    )
    File(directory.root, "script.json").writeText("{\"steps\": []}")
    File(directory.root, "config.json").writeText("{}")

    // install() refuses an id that already has a database row.
    if (!AutomationManager.install(AutomationScript.fromManifest(manifest, directory, enabled = false))) {
        directory.delete()
        return "A script named $scriptId already exists."
    }
    val now = System.currentTimeMillis()
    AutomationDatabaseProvider.builderHistoryDao(context).insert(
        BuilderHistoryEntity(
            scriptId = scriptId,
            name = manifest.name,
            version = manifest.version,
            createdAt = now,
            lastEditedAt = now
        )
    )
    return null
}
