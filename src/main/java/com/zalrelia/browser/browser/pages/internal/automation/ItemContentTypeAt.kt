package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript

/**
 * Works like ItemKeyAt, but returns contentType of the script at that index instead of its key.
 */
internal class ItemContentTypeAt(private val contentType: (AutomationScript) -> Any?, private val items: List<AutomationScript>) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = contentType(items[index])
        }
