/*
 * Drives MainActivity end to end under Robolectric on a 400 x 300 portrait with two drawn faces.
 * Picker and save requests are answered by returning a file URI to the last started activity. Each
 * step then waits for the status text it should produce. Pixel checks render the window to a
 * bitmap and map photo pixels to window points with the screen's own fit-centre arithmetic, so box
 * colours and retouched pixels can be compared directly.
 */
package com.miravan.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class MiraVanAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val face1 = RectF(60f, 40f, 160f, 170f)
    private val face2 = RectF(240f, 100f, 340f, 220f)
    private val photo = portrait(400, 300, face1, face2)
    private val yellow = Color.YELLOW
    private val white = Color.WHITE

    private fun deliver(file: File) {
        val shadow = shadowOf(rule.activity)
        // Answers whichever activity the app started last, the photo picker or the save dialog,
        // with RESULT_OK and the file's URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Waits up to 10 s, because decoding, detection, rendering and export all run off the main
     * thread.
     */
    private fun awaitStatus(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun open(picture: Bitmap = photo, found: String = "Found 2 faces. Tap a face to select it.") {
        rule.onNodeWithText("Open photo").performClick()
        deliver(picture.pngFile())
        awaitStatus(found)
    }

    private fun applyExposure() {
        rule.onNodeWithContentDescription("Exposure").performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        rule.onNodeWithText("Apply").performClick()
        awaitStatus("Retouch applied.")
    }

    /** Where photo pixel (x, y) lies in the photo node, in its fit-centre layout. */
    private fun local(x: Float, y: Float): Offset {
        val size = rule.onNodeWithContentDescription("Photo").fetchSemanticsNode().size
        // Example: an 800 x 400 node gives fit = min(2, 1.333) = 1.333 and a 533.3 x 400 photo.
        // The photo's left edge is then at 133.3, so photo pixel (100, 150) maps to (266.7, 200).
        val fit = min(size.width / 400f, size.height / 300f)
        return Offset((size.width - 400 * fit) / 2 + x * fit, (size.height - 300 * fit) / 2 + y * fit)
    }

    private fun tap(x: Float, y: Float) =
        rule.onNodeWithContentDescription("Photo").performTouchInput { click(local(x, y)) }

    /** The window as drawn, read at photo pixels shown at [zoom] about the photo area's centre. */
    private fun screen(zoom: Float = 1f): (Float, Float) -> Int {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val node = rule.onNodeWithContentDescription("Photo").fetchSemanticsNode()
        // Each call reads the one frame captured above, so a returned function keeps showing the
        // screen as it was when screen() ran.
        return { x, y -> (node.positionInWindow + local(x, y) * zoom).let { bitmap.getPixel(it.x.toInt(), it.y.toInt()) } }
    }

    @Test
    fun openingAPhotoFindsTheFacesAndDrawsTheirBoxes() {
        open()
        val shot = screen()
        // Detection orders face1 (top 40) before face2 (top 100), and opening selects the first
        // face, so face1's top edge is yellow.
        assertEquals(yellow, shot(face1.centerX(), face1.top))
        assertEquals(white, shot(face2.centerX(), face2.top))
    }

    @Test
    fun tapsSelectAFaceAndPlaceOneByHand() {
        open()
        tap(face2.centerX(), face2.centerY())
        // A tap at (200, 10) lies outside both boxes, and the checks below expect face2 to stay
        // selected.
        tap(200f, 10f)
        var shot = screen()
        assertEquals(white, shot(face1.centerX(), face1.top))
        assertEquals(yellow, shot(face2.centerX(), face2.top))

        rule.onNodeWithText("Place face").performClick()
        tap(200f, 260f)
        awaitStatus("Selection positioned. Adjust the tools and tap Apply.")
        shot = screen()
        // The placed box: a half height of 1.22 * 0.095 * 400 px above the tap.
        assertEquals(yellow, shot(200f, 260f - 1.22f * 38f))
        assertEquals(white, shot(face2.centerX(), face2.top))
    }

    @Test
    fun aFaceIsPlacedByHandOnAPhotoNarrowerThanTheLeastBox() {
        // The 80 x 60 photo is narrower than the box a hand placement makes. Placing must still
        // succeed, and the no-face status must point to Place face.
        open(portrait(80, 60), "No faces found. Tap Place face, then tap the photo where a face is.")
        rule.onNodeWithText("Place face").performClick()
        rule.onNodeWithContentDescription("Photo").performTouchInput { click(center) }
        awaitStatus("Selection positioned. Adjust the tools and tap Apply.")
    }

    @Test
    fun aPinchZoomsThePhotoAndTapsStillLandOnItsFaces() {
        open()
        rule.onNodeWithContentDescription("Photo").performTouchInput {
            // One move from 100 to 200 px apart: a zoom of exactly 2 about the centre.
            down(0, center - Offset(50f, 0f))
            down(1, center + Offset(50f, 0f))
            updatePointerTo(0, center - Offset(100f, 0f))
            updatePointerTo(1, center + Offset(100f, 0f))
            move()
            up(0)
            up(1)
        }
        // After the 2x zoom, a tap still reaches the layer's tap handler and selects face2, whose
        // left edge then reads yellow through screen(2f).
        tap(face2.centerX(), face2.centerY())
        val shot = screen(2f)
        assertEquals(yellow, shot(face2.left, face2.centerY()))
    }

    @Test
    fun applyRetouchesOnlyTheSelectedFace() {
        open()
        // face2 gets full exposure while face1 has no settings and is protected. face1's centre
        // must therefore stay identical, while face2's centre must grow redder.
        tap(face2.centerX(), face2.centerY())
        val before = screen()
        applyExposure()
        val after = screen()
        assertEquals(before(face1.centerX(), face1.centerY()), after(face1.centerX(), face1.centerY()))
        assertTrue(Color.red(after(face2.centerX(), face2.centerY())) > Color.red(before(face2.centerX(), face2.centerY())))
    }

    @Test
    fun exportWritesTheRetouchedPhotoAtFullSize() {
        open()
        // face1 is still selected, so only face1 has settings when exporting.
        applyExposure()
        val target = File.createTempFile("export", ".png")
        rule.onNodeWithText("Export PNG").performClick()
        deliver(target)
        awaitStatus("Saved the retouched photo as PNG.")
        val exported = BitmapFactory.decodeFile(target.path)
        assertEquals(400, exported.width)
        assertEquals(300, exported.height)
        // Every pixel that differs from the source must lie inside face1, and more than 1000 must
        // differ. This shows that the full-size 400 x 300 export carries the retouch.
        var changed = 0
        for (y in 0 until 300) for (x in 0 until 400) {
            if (exported.getPixel(x, y) != photo.getPixel(x, y)) {
                assertTrue("($x, $y) changed outside the face", face1.contains(x.toFloat(), y.toFloat()))
                changed++
            }
        }
        assertTrue(changed > 1000)
    }

    @Test
    fun exportToAnUnwritableUriShowsTheError() {
        open()
        rule.onNodeWithText("Export PNG").performClick()
        // A path inside a directory that does not exist, so writing fails.
        deliver(File("/nonexistent/export.png"))
        // Waits for the old status to disappear rather than for a fixed text, because the new text
        // is the exception's message.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Found 2 faces. Tap a face to select it.").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("nonexistent", substring = true).assertExists()
    }
}
