package com.zalrelia.browser.automation.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for a script made with the Script Builder page.
 */
@Entity(tableName = "builder_history")
data class BuilderHistoryEntity(
    @PrimaryKey
    val scriptId: String,
    val name: String,
    val version: String,
    val createdAt: Long,
    val lastEditedAt: Long
)
