package com.zalrelia.browser.common

object UrlHelper {

    /** Any "scheme://" at the start counts as a scheme; a bare host such as "example.org:8080" does not. */
    private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

    /**
     * Trims the address and adds https:// when it has no scheme: "example.org" gives
     * "https://example.org".
     */
    fun normalize(url: String): String {
        val trimmed = url.trim()
        return if (SCHEME.containsMatchIn(trimmed)) trimmed else "https://$trimmed"
    }
}
