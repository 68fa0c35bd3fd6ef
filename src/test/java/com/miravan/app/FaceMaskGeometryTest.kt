/*
 * Pins down the mask geometry without Android. The outline requires a mesh of at least 468 points.
 * Row crossings come from a polygon. Meshes are matched one-to-one to boxes. The feather is a
 * linear ramp with a hard step at zero width.
 */
package com.miravan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FaceMaskGeometryTest {
    @Test
    fun outlineNeedsAFullMesh() {
        val mesh = ellipseMesh(50f, 50f, 20f, 30f)
        assertNull(FaceMaskGeometry.outline(mesh.take(467)))
        assertNull(FaceMaskGeometry.outline(null))
        // 468 points are enough, and the outline is the mesh points picked by the oval indices, in
        // that order.
        assertEquals(FaceMaskGeometry.oval.map { mesh[it] }, FaceMaskGeometry.outline(mesh.take(468)))
    }

    @Test
    fun spanGivesTheRowCrossingsInsideTheOutlineOnly() {
        val diamond = listOf(Pt(50f, 0f), Pt(100f, 50f), Pt(50f, 100f), Pt(0f, 50f))
        // At y 25 the diamond's edges cross at x 25 and 75. A row above the diamond, a row at its
        // bottom tip and a two-point polygon all give null.
        assertEquals(25f to 75f, FaceMaskGeometry.span(25f, diamond))
        assertNull(FaceMaskGeometry.span(-1f, diamond))
        assertNull(FaceMaskGeometry.span(100f, diamond))
        assertNull(FaceMaskGeometry.span(25f, diamond.take(2)))
    }

    @Test
    fun uniqueMatchGivesEachFaceToItsBestBoxOnly() {
        val faces = listOf(ellipseMesh(50f, 50f, 20f, 20f), ellipseMesh(200f, 50f, 20f, 20f))
        val boxes = listOf(
            Bounds(34f, 34f, 74f, 74f), // near the first face, but not its best box
            Bounds(30f, 30f, 70f, 70f), // the first face's box
            Bounds(0f, 0f, 400f, 400f), // holds both faces, but overlaps too little
            Bounds(180f, 300f, 220f, 340f), // far from every face
        )
        // Only box 1 gets a face, face 0. The second mesh has no box close enough, so its index
        // appears in no slot.
        assertEquals(listOf(null, 0, null, null), FaceMaskGeometry.uniqueMatch(boxes, faces))
    }

    @Test
    fun featherRampsBetweenStartAndEnd() {
        // 15 is halfway from 10 to 20, so the result is 0.5. Below the start gives 0, and above
        // the end gives 1.
        assertEquals(0.5f, FaceMaskGeometry.feather(15f, 10f, 20f), 1e-6f)
        assertEquals(0f, FaceMaskGeometry.feather(5f, 10f, 20f))
        assertEquals(1f, FaceMaskGeometry.feather(25f, 10f, 20f))
        // With no width the ramp is a hard step.
        assertEquals(1f, FaceMaskGeometry.feather(10.01f, 10f, 10f))
        assertEquals(0f, FaceMaskGeometry.feather(9.99f, 10f, 10f))
    }
}
