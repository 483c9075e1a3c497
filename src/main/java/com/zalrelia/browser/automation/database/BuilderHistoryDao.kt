package com.zalrelia.browser.automation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BuilderHistoryDao {

    /**
     * Most recently edited first.
     */
    @Query(
        """
        SELECT * FROM builder_history
        ORDER BY lastEditedAt DESC
        """
    )
    suspend fun getAll(): List<BuilderHistoryEntity>

    /**
     * REPLACE: an entry with the same scriptId is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(
        entry: BuilderHistoryEntity
    )

    @Query(
        """
        UPDATE builder_history
        SET lastEditedAt = :lastEditedAt
        WHERE scriptId = :scriptId
        """
    )
    suspend fun setLastEditedAt(
        scriptId: String,
        lastEditedAt: Long
    )
}
