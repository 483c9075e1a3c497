package com.zalrelia.browser.automation.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zalrelia.browser.automation.manifest.ScriptSource

/**
 * Room entity for an installed automation script; source is stored by its enum name.
 */
@Entity(tableName = "automation_scripts")
data class AutomationScriptEntity(
    @PrimaryKey
    val scriptId: String,
    val name: String,
    val version: String,
    val author: String,
    val source: ScriptSource,
    val enabled: Boolean,
    val installedAt: Long,
    val updatedAt: Long
)
