/*
 * Checks touch mapping: view coordinates are taken back through zoom, pan and letterboxing to
 * image pixels, and a point is matched to the tightest face box holding it.
 */
package com.miravan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TouchGeometryTest {
    @Test
    fun toImagePointUndoesZoomPanAndLetterbox() {
        // A 400x100 image in a 200x100 view: scale 0.5 with 25 px bands above and below.
        assertEquals(Pt(190f, 50f), TouchGeometry.toImagePoint(100f, 50f, 200f, 100f, 400f, 100f, 2f, 10f, 0f))
        // Unzoomed and unpanned, view point (0, 25) is the image's top-left corner, just below the
        // upper band.
        assertEquals(Pt(0f, 0f), TouchGeometry.toImagePoint(0f, 25f, 200f, 100f, 400f, 100f, 1f, 0f, 0f))
        assertThrows(IllegalArgumentException::class.java) {
            // A view width of zero is expected to throw.
            TouchGeometry.toImagePoint(0f, 0f, 0f, 100f, 400f, 100f, 1f, 0f, 0f)
        }
    }

    @Test
    fun matchFacePicksTheSmallestBoxHoldingThePoint() {
        val boxes = listOf(Bounds(0f, 0f, 100f, 100f), Bounds(40f, 40f, 60f, 60f))
        assertEquals(1, TouchGeometry.matchFace(Pt(50f, 50f), boxes))
        assertEquals(0, TouchGeometry.matchFace(Pt(10f, 10f), boxes))
        assertNull(TouchGeometry.matchFace(Pt(200f, 10f), boxes))
    }
}
