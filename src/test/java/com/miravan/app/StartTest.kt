/*
 * Launches MainActivity under Robolectric and checks that the first screen shows the starting
 * status and the Open photo button. It then saves a rendering of the whole window as a PNG.
 */
package com.miravan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: MainActivity from the manifest, its first screen written to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheFirstScreen() {
        // Lets the first composition finish before the texts are looked up.
        rule.waitForIdle()
        rule.onNodeWithText("Open a portrait photo to begin.").assertExists()
        rule.onNodeWithText("Open photo").assertExists()
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // PNG is lossless, so the quality argument has no effect. The relative path resolves
        // against the test's working directory.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
