/*
 * Smoke-runs the app start under test. The host rule resets the singletons and installs a WebView
 * before the compose rule launches the activity. The test then moves past the splash, logs the
 * active address and which bottom-bar items have visible titles, and saves a screenshot.
 */
package com.zalrelia.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalrelia.browser.browser.BrowserManager
import com.zalrelia.browser.ui.components.bottombar.BrowserBottomBarItem
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity with Robolectric as its host (a device with WebView 124), lets the splash finish,
 * prints what the screen shows and saves a screenshot to target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class StartApp {
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(TestHost.host()).around(composeRule)

    @Test
    fun start() {
        // Three seconds on the test clock is well past the one-second splash. The clock is
        // advanced by hand, not waited out in real time.
        composeRule.mainClock.advanceTimeBy(3_000)
        composeRule.waitForIdle()

        // An item counts as shown when at least one node carries its title text. Items of the enum
        // that are not on screen are left out.
        val shown = BrowserBottomBarItem.entries.filter { item ->
            composeRule.onAllNodesWithText(item.title).fetchSemanticsNodes().isNotEmpty()
        }
        println("PBX START: address = ${BrowserManager.activeTab?.url}")
        println("PBX START: bottom bar = ${shown.joinToString { it.title }}")

        val view = composeRule.activity.window.decorView
        // The bitmap is made at the decor view's size, which follows the w1024dp-h768dp qualifier.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png").absoluteFile
        // Creates the target folder if it is missing. PNG is lossless, so the quality value of 100
        // has no effect.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PBX START: screenshot = $file")
    }
}
