package com.zalrelia.browser.browser.pages.internal.automation

/**
 * Ignores the item and always returns null, so no item gets its own key.
 */
internal object DefaultItemKey : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? = null
    }
