package com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.database.AutomationDatabaseProvider
import com.zalrelia.browser.automation.storage.AutomationScriptStorage
import com.zalrelia.browser.browser.pages.BrowserPageContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Edits a package's script.json as text. Only a JSON object is saved; saving also sets the
 * builder_history row's lastEditedAt.
 */
@Composable
fun ScriptEditorPage(
    context: BrowserPageContext,
    scriptId: String
) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val scriptFile = remember(scriptId) {
        AutomationScriptStorage(appContext).getDirectory(scriptId)?.let { File(it.root, "script.json") }
    }
    var text by remember(scriptId) { mutableStateOf(scriptFile?.takeIf { it.isFile }?.readText() ?: "") }
    var message by remember(scriptId) { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Script Editor", style = MaterialTheme.typography.headlineMedium)
        Text(scriptId, style = MaterialTheme.typography.bodyMedium)
        if (scriptFile == null) {
            Text("Script not found: $scriptId")
        } else {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("script.json") },
                minLines = 8,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    val isObject = runCatching { Json.parseToJsonElement(text) is JsonObject }.getOrDefault(false)
                    if (!isObject) {
                        message = "Not saved: script.json must be a JSON object."
                    } else {
                        val saved = text
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                scriptFile.writeText(saved)
                                AutomationDatabaseProvider.builderHistoryDao(appContext)
                                    .setLastEditedAt(scriptId, System.currentTimeMillis())
                            }
                            message = "Saved"
                        }
                    }
                }
            ) { Text("Save") }
            message?.let { Text(it) }
        }
    }
}
