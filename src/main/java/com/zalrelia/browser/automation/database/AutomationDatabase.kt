/*
 * Declares the Room database over three tables (automation scripts, builder history and per-script
 * settings) at schema version 4, and exposes one DAO for each.
 */
package com.zalrelia.browser.automation.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        AutomationScriptEntity::class,
        BuilderHistoryEntity::class,
        AutomationSettingsEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class AutomationDatabase : RoomDatabase() {

    abstract fun automationScriptDao(): AutomationScriptDao

    abstract fun builderHistoryDao(): BuilderHistoryDao

    abstract fun automationSettingsDao(): AutomationSettingsDao
}
