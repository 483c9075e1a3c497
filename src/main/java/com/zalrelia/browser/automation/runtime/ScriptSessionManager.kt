package com.zalrelia.browser.automation.runtime

import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Login state of one script package, kept in session/session.json under the package folder.
 * sessionId and deviceId are made on the first write and kept by every later one, logout included.
 */
class ScriptSessionManager(packageRoot: File) {

    private val sessionFile = File(packageRoot, "session/session.json")

    /**
     * False when there is no session file yet.
     */
    fun isLoggedIn(): Boolean =
        read()?.get("loggedIn")?.jsonPrimitive?.boolean == true

    fun markLoggedIn() {
        write(loggedIn = true)
    }

    fun logout() {
        write(loggedIn = false)
    }

    private fun read(): JsonObject? {
        if (!sessionFile.isFile) return null
        return Json.parseToJsonElement(sessionFile.readText()).jsonObject
    }

    private fun write(loggedIn: Boolean) {
        val current = read()
        val session = buildJsonObject {
            put("sessionId", current?.get("sessionId") ?: JsonPrimitive(UUID.randomUUID().toString()))
            put("deviceId", current?.get("deviceId") ?: JsonPrimitive(UUID.randomUUID().toString()))
            put("loggedIn", JsonPrimitive(loggedIn))
        }
        sessionFile.parentFile?.mkdirs()
        sessionFile.writeText(session.toString())
    }
}
