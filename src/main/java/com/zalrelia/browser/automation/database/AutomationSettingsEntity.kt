/*
 * Holds one row of per-script automation settings keyed by scriptId, with defaults of logging on
 * and a 10 MB download size. The with methods return modified copies and never change the
 * receiver.
 */
package com.zalrelia.browser.automation.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity storing per-script automation settings.
 */
@Entity(tableName = "automation_settings")
data class AutomationSettingsEntity(
    @PrimaryKey
    val scriptId: String,
    val loggingEnabled: Boolean = true,
    val downloadFileSizeMb: Int = DEFAULT_DOWNLOAD_FILE_SIZE_MB
) {
    fun isValid(): Boolean {
        return downloadFileSizeMb in MIN_DOWNLOAD_FILE_SIZE_MB..MAX_DOWNLOAD_FILE_SIZE_MB
    }

    fun withDownloadFileSizeMb(sizeMb: Int): AutomationSettingsEntity {
        // Values outside the inclusive 1 to 1000 range throw IllegalArgumentException; for
        // example, 0 and 1001 throw while 1000 passes.
        require(sizeMb in MIN_DOWNLOAD_FILE_SIZE_MB..MAX_DOWNLOAD_FILE_SIZE_MB) {
            "Download file size must be between $MIN_DOWNLOAD_FILE_SIZE_MB MB and $MAX_DOWNLOAD_FILE_SIZE_MB MB."
        }
        return copy(downloadFileSizeMb = sizeMb)
    }

    fun withLoggingEnabled(enabled: Boolean): AutomationSettingsEntity {
        return copy(loggingEnabled = enabled)
    }

    companion object {
        const val DEFAULT_DOWNLOAD_FILE_SIZE_MB: Int = 10
        const val MIN_DOWNLOAD_FILE_SIZE_MB: Int = 1
        const val MAX_DOWNLOAD_FILE_SIZE_MB: Int = 1000
    }
}
