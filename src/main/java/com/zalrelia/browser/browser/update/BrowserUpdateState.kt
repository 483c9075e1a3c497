package com.zalrelia.browser.browser.update

/**
 * The update JSON: {"versionCode": 2, "versionName": "1.1", "downloadUrl": "https://..."}.
 */
data class BrowserUpdateResponse(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String
)

/**
 * Where the browser update stands. Idle covers "no update" and every failed check.
 */
sealed class BrowserUpdateState {

    object Idle : BrowserUpdateState()

    data class UpdateRequired(val response: BrowserUpdateResponse) : BrowserUpdateState()

    /** progress is 0..100; it stays 0 when the server sends no length. */
    data class Downloading(val progress: Int) : BrowserUpdateState()

    data class Downloaded(val filePath: String) : BrowserUpdateState()
}
