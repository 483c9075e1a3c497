/*
 * Draws a tab's internal page by switching on the type of tab.internalPage and calling the
 * matching page composable with the shared BrowserPageContext. A tab without an internal page,
 * such as one the router cleared for web content, draws nothing here. The automation details and
 * script editor pages also need a script id, which extractScriptId parses from the query of
 * tab.url. When that gives null, those branches draw nothing, and any page type without a branch
 * here also draws nothing.
 */
package com.zalrelia.browser.browser.pages

import android.util.Log
import androidx.compose.runtime.Composable
import com.zalrelia.browser.browser.pages.internal.about.BrowserAboutPage
import com.zalrelia.browser.browser.pages.internal.aboutblank.BrowserAboutBlankPage
import com.zalrelia.browser.browser.pages.internal.automation.BrowserAutomationPage
import com.zalrelia.browser.browser.pages.internal.automation.automationdetails.BrowserAutomationDetailsPage
import com.zalrelia.browser.browser.pages.internal.bookmarks.BrowserBookmarksPage
import com.zalrelia.browser.browser.pages.internal.developer.BrowserDeveloperPage
import com.zalrelia.browser.browser.pages.internal.downloads.BrowserDownloadsPage
import com.zalrelia.browser.browser.pages.internal.history.BrowserHistoryPage
import com.zalrelia.browser.browser.pages.internal.newtab.BrowserNewTabPage
import com.zalrelia.browser.browser.pages.internal.pbxprofile.PBXProfilePage
import com.zalrelia.browser.browser.pages.internal.scriptbuilder.ScriptBuilderPage
import com.zalrelia.browser.browser.pages.internal.scriptbuilder.scripteditor.ScriptEditorPage
import com.zalrelia.browser.browser.pages.internal.settings.BrowserSettingsInternalPage

/**
 * Renderização superior das páginas internas.
 */
@Composable
fun BrowserInternalPage(
    context: BrowserPageContext
) {

    val internalPage =
        context.tab.internalPage

    if (internalPage == null) return

    Log.d("PBX_RENDER", "BrowserInternalPage rendering: tab=${context.tab.id}, page=${internalPage.type}")

    when (internalPage.type) {

        BrowserPageType.PROFILE -> {
            PBXProfilePage(context)
        }

        BrowserPageType.ABOUT_BLANK -> {
            BrowserAboutBlankPage(context)
        }

        BrowserPageType.NEW_TAB -> {
            BrowserNewTabPage(context)
        }

        BrowserPageType.SETTINGS -> {

            BrowserSettingsInternalPage(context)
        }

        BrowserPageType.AUTOMATION -> {
            BrowserAutomationPage(context)
        }

        BrowserPageType.AUTOMATION_DETAILS -> {

            val scriptId =
                extractScriptId(context.tab.url)

            if (scriptId != null) {
                BrowserAutomationDetailsPage(
                    context = context,
                    scriptId = scriptId
                )
            }
        }

        BrowserPageType.SCRIPT_BUILDER -> {
            ScriptBuilderPage(context)
        }

        BrowserPageType.SCRIPT_EDITOR -> {

            // This is the same lookup as for automation details; a URL without an id leaves the
            // editor undrawn.
            val scriptId =
                extractScriptId(context.tab.url)

            if (scriptId != null) {
                ScriptEditorPage(
                    context = context,
                    scriptId = scriptId
                )
            }
        }

        BrowserPageType.HISTORY -> {
            BrowserHistoryPage(context)
        }

        BrowserPageType.DOWNLOADS -> {
            BrowserDownloadsPage(context)
        }

        BrowserPageType.BOOKMARKS -> {
            BrowserBookmarksPage(context)
        }

        BrowserPageType.DEVELOPER -> {
            BrowserDeveloperPage(context)
        }

        BrowserPageType.ABOUT -> {
            BrowserAboutPage(context)
        }
    }
}

private fun extractScriptId(
    url: String
): String? {

    val queryIndex =
        url.indexOf('?')

    if (queryIndex == -1) return null

    val query =
        url.substring(queryIndex + 1)

    val idParam =
        query.split('&')
            .firstOrNull {
                it.startsWith("id=")
            }

    return idParam
        ?.substringAfter("id=")
        ?.takeIf { it.isNotBlank() }
}
