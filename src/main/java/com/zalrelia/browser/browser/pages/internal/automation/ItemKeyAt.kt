package com.zalrelia.browser.browser.pages.internal.automation

import com.zalrelia.browser.automation.AutomationScript

/**
 * Turns a list index into the key of the script at that index; an index outside items throws.
 */
internal class ItemKeyAt(private val key: (AutomationScript) -> Any?, private val items: List<AutomationScript>) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = key(items[index])
        }
