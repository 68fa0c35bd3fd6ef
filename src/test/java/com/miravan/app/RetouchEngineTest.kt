/*
 * Checks RetouchEngine on an 80 x 80 bitmap filled with SKIN. render returns a new bitmap and
 * leaves its source alone, and edits stay within the face's ellipse and outside protected
 * rectangles. Alpha must be kept. renderInPlace must give the same pixels but requires a mutable
 * bitmap, and a mesh narrows the edit to its outline.
 */
package com.miravan.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RetouchEngineTest {
    private val bright = RetouchSettings(exposure = 1f)
    private val face = Rect(10, 10, 70, 70)

    private fun flat() = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(SKIN) }

    @Test
    fun renderChangesOnlyTheMaskedFaceOutsideProtectedRectsAndKeepsAlpha() {
        // A half-transparent pixel at the face's centre checks that alpha 128 survives the
        // exposure change.
        val source = flat().apply { setPixel(40, 40, Color.argb(128, 224, 172, 140)) }
        val out = RetouchEngine.render(source, listOf(FaceEdit(face, bright)), listOf(Rect(30, 15, 50, 25)))
        assertEquals(SKIN, source.getPixel(45, 45))
        assertNotEquals(SKIN, out.getPixel(45, 45))
        assertEquals(128, Color.alpha(out.getPixel(40, 40)))
        // Inside the box but outside its ellipse, and inside the protected rect.
        assertEquals(SKIN, out.getPixel(12, 12))
        assertEquals(SKIN, out.getPixel(40, 20))
        assertEquals(SKIN, out.getPixel(75, 40))
    }

    @Test
    fun renderInPlaceMatchesRenderAndNeedsAMutableBitmap() {
        // The two boxes overlap, so both paths must also agree where edits overlap.
        val edits = listOf(FaceEdit(face, bright), FaceEdit(Rect(40, 20, 78, 60), RetouchSettings()))
        val image = flat()
        RetouchEngine.renderInPlace(image, edits)
        assertArrayEquals(RetouchEngine.render(flat(), edits).pixels(), image.pixels())
        assertThrows(IllegalArgumentException::class.java) {
            // An immutable copy must be rejected with IllegalArgumentException before anything is
            // drawn.
            RetouchEngine.renderInPlace(flat().copy(Bitmap.Config.ARGB_8888, false), edits)
        }
    }

    @Test
    fun aBoxUnder5PixelsIsLeftAlone() {
        // A box only 4 px wide (10 to 14) is under the 5 px limit, so the output equals the input.
        assertArrayEquals(flat().pixels(), RetouchEngine.render(flat(), listOf(FaceEdit(Rect(10, 10, 14, 70), bright))).pixels())
    }

    @Test
    fun aMeshedFaceFollowsItsOutline() {
        // The mesh is centred at (40, 40) and narrower than the box. Point (20, 40) lies inside
        // the box's ellipse but outside the mesh, so only the render without a mesh changes it.
        val mesh = ellipseMesh(40f, 40f, 12f, 28f)
        val meshed = RetouchEngine.render(flat(), listOf(FaceEdit(face, bright, mesh)))
        val plain = RetouchEngine.render(flat(), listOf(FaceEdit(face, bright)))
        assertNotEquals(SKIN, meshed.getPixel(40, 40))
        assertEquals(SKIN, meshed.getPixel(20, 40))
        assertNotEquals(SKIN, plain.getPixel(20, 40))
    }
}
