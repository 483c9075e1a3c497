/*
 * Shows a "Pinned" heading over a wrapping grid of small round shortcut buttons for a fixed list
 * of sites. Tapping a button asks BrowserRouter to load that site's address in the tab this page
 * belongs to. The public composable owns the list, the layout and the navigation. The private
 * button only draws its short label and passes its click back.
 */
package com.zalrelia.browser.browser.pages.internal.aboutblank

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zalrelia.browser.browser.navigation.BrowserRouter
import com.zalrelia.browser.browser.pages.BrowserPageContext

@Composable
fun BrowserAboutBlankPinnedView(
    context: BrowserPageContext
) {
    // The list is rebuilt on every recomposition. Its order is the order the buttons appear in.
    val pinned = listOf(
        PinnedSite("SM", "https://panel.example"),
        PinnedSite("AC", "https://login.example"),
        PinnedSite("FB", "https://www.facebook.com"),
        PinnedSite("YT", "https://www.youtube.com"),
        PinnedSite("IG", "https://www.instagram.com"),
        PinnedSite("RM", "https://rumble.com")
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = "Pinned")

        // FlowRow moves buttons to a new row when the width runs out. For example, six 48 dp
        // buttons with 12 dp gaps need 6*48 + 5*12 = 348 dp to fit on one row.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            pinned.forEach { site ->
                PinnedSiteButton(
                    shortName = site.shortName,
                    onClick = {
                        BrowserRouter.navigate(
                            context.tab.id,
                            site.url
                        )
                    }
                )
            }
        }
    }
}

@Composable
private fun PinnedSiteButton(
    shortName: String,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so both the fill and the click ripple stay
    // inside the 48 dp circle.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = shortName,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
