/*
 * Draws a centred, full-screen prompt for a run that is waiting on a login. It is made of a title,
 * an explanation naming the script, and three buttons. None of the buttons acts on the run itself.
 * Opening the page, continuing and stopping are each passed on to the caller's callbacks, and the
 * login address is read from the controller and handed to onOpenLoginTab as it is.
 */
package com.zalrelia.browser.ui.automationlogin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrelia.browser.automation.runtime.ScriptExecutionController

/**
 * Shown in the automation tab while a run waits for login. The user logs in on the page opened by
 * onOpenLoginTab, then continues the run, or stops it.
 */
@Composable
fun AutomationLoginRoute(
    controller: ScriptExecutionController,
    scriptName: String,
    onOpenLoginTab: (String) -> Unit,
    onContinue: () -> Unit,
    onStop: () -> Unit
) {
    // Copied into a local so that the enabled check and the click handler see the same value in
    // one composition. A null address leaves the open button inert.
    val loginUrl = controller.loginUrl

    Surface(modifier = Modifier.fillMaxSize()) {
        // spacedBy with CenterVertically puts a 12dp gap between the children and centres the
        // whole group in the free height instead of packing it at the top.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text(
                text = "Login required",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            // The script name is quoted as given. Since no line limit is set, a long name wraps
            // onto more lines.
            Text(
                text = "\"$scriptName\" needs you to log in before it can run. Open the login " +
                    "page, log in, then press Continue.",
                style = MaterialTheme.typography.bodyLarge
            )
            // The button stays disabled in the unlikely case the controller has no login address.
            Button(
                onClick = { loginUrl?.let(onOpenLoginTab) },
                enabled = loginUrl != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Open login page")
            }
            // Continue is enabled at all times, even before the login page has been opened. What
            // pressing it early does is up to onContinue.
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Continue")
            }
            // The only outlined button, which sets Stop apart from the two filled ones above it.
            OutlinedButton(
                onClick = onStop,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Stop")
            }
        }
    }
}
