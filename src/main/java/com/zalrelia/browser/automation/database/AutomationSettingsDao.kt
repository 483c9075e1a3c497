/*
 * Reads and edits the single settings row per script in automation_settings, keyed by scriptId.
 * The two single-field setters only change an existing row and silently do nothing otherwise. A
 * row must therefore first be added by insert, or, for older scripts, by the 3→4 migration.
 */
package com.zalrelia.browser.automation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface AutomationSettingsDao {

    @Query(
        """
        SELECT * FROM automation_settings
        WHERE scriptId = :scriptId
        LIMIT 1
        """
    )
    suspend fun findByScriptId(scriptId: String): AutomationSettingsEntity?

    @Query(
        """
        SELECT * FROM automation_settings
        ORDER BY scriptId ASC
        """
    )
    suspend fun getAll(): List<AutomationSettingsEntity>

    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM automation_settings
            WHERE scriptId = :scriptId
        )
        """
    )
    suspend fun exists(scriptId: String): Boolean

    /**
     * IGNORE leaves any existing row for the same scriptId untouched, so this call cannot reset
     * saved settings.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(
        settings: AutomationSettingsEntity
    )

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(
        settings: AutomationSettingsEntity
    )

    @Query(
        """
        UPDATE automation_settings
        SET loggingEnabled = :enabled
        WHERE scriptId = :scriptId
        """
    )
    suspend fun setLoggingEnabled(
        scriptId: String,
        enabled: Boolean
    )

    @Query(
        """
        UPDATE automation_settings
        SET downloadFileSizeMb = :sizeMb
        WHERE scriptId = :scriptId
        """
    )
    suspend fun setDownloadFileSizeMb(
        scriptId: String,
        sizeMb: Int
    )

    /**
     * Removes only the settings row; the script's row in automation_scripts is not touched.
     */
    @Query(
        """
        DELETE FROM automation_settings
        WHERE scriptId = :scriptId
        """
    )
    suspend fun deleteByScriptId(scriptId: String)
}
