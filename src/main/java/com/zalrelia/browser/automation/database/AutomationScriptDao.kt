/*
 * Reads and writes rows of automation_scripts, keyed by scriptId, through suspend calls.
 * enableScriptAtomically combines disableAll and setEnabled in one transaction, so enabling a
 * script first switches off every other one.
 */
package com.zalrelia.browser.automation.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface AutomationScriptDao {

    /**
     * COLLATE NOCASE sorts 'alpha' before 'Beta' instead of putting uppercase names first.
     */
    @Query(
        """
        SELECT * FROM automation_scripts
        ORDER BY name COLLATE NOCASE ASC
        """
    )
    suspend fun getAll(): List<AutomationScriptEntity>

    @Query(
        """
        SELECT * FROM automation_scripts
        WHERE scriptId = :scriptId
        LIMIT 1
        """
    )
    suspend fun findById(
        scriptId: String
    ): AutomationScriptEntity?

    @Query(
        """
        SELECT * FROM automation_scripts
        WHERE enabled = 1
        LIMIT 1
        """
    )
    /**
     * If several rows are enabled, LIMIT 1 returns one of them in no defined order. Returns null
     * when none is enabled.
     */
    suspend fun getEnabled(): AutomationScriptEntity?

    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM automation_scripts
            WHERE scriptId = :scriptId
        )
        """
    )
    suspend fun exists(
        scriptId: String
    ): Boolean

    @Query("SELECT COUNT(*) FROM automation_scripts")
    suspend fun count(): Int

    /**
     * With ABORT, a second insert with an existing scriptId fails, whereas insertAll below
     * silently skips such rows.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(
        script: AutomationScriptEntity
    )

    @Update
    suspend fun update(
        script: AutomationScriptEntity
    )

    @Delete
    suspend fun delete(
        script: AutomationScriptEntity
    )

    @Query(
        """
        DELETE FROM automation_scripts
        WHERE scriptId = :scriptId
        """
    )
    suspend fun deleteById(
        scriptId: String
    )

    @Query("UPDATE automation_scripts SET enabled = 0")
    suspend fun disableAll()

    @Query(
        """
        UPDATE automation_scripts
        SET
            enabled = :enabled,
            updatedAt = :updatedAt
        WHERE scriptId = :scriptId
        """
    )
    /**
     * Room binds the Boolean as 1 or 0, which matches the enabled = 1 test in getEnabled.
     */
    suspend fun setEnabled(
        scriptId: String,
        enabled: Boolean,
        updatedAt: Long
    )

    /**
     * If scriptId matches no row, disableAll still runs, and the transaction leaves every script
     * disabled.
     */
    @Transaction
    suspend fun enableScriptAtomically(
        scriptId: String,
        updatedAt: Long
    ) {
        disableAll()

        setEnabled(
            scriptId = scriptId,
            enabled = true,
            updatedAt = updatedAt
        )
    }
    @Query(
        """
    UPDATE automation_scripts
    SET enabled = 0
    WHERE scriptId = :scriptId
    """
    )
    suspend fun disable(scriptId: String)
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(
        scripts: List<AutomationScriptEntity>
    )
}
