/*
 * Checks detectPeople on synthetic portraits. Each drawn face region must come back as a box
 * within 2 px of where it was drawn, carrying a 478-point mesh. Faces must be ordered from top to
 * bottom. A portrait without such regions yields no faces.
 */
package com.miravan.app

import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DetectPeopleTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun findsEachSkinToneRegionTopToBottom() {
        val large = RectF(20f, 150f, 100f, 250f)
        val small = RectF(120f, 30f, 170f, 80f)
        val faces = detectPeople(context, portrait(200, 300, large, small))
        assertEquals(2, faces.size)
        // small starts higher (top 30) than large (top 150), so it must come first.
        for ((face, expected) in faces.zip(listOf(small, large))) {
            val (box, mesh) = face
            // Every face carries a full 478-point mesh, even on a synthetic picture.
            assertEquals(478, mesh.size)
            listOf(box.left to expected.left, box.top to expected.top, box.right to expected.right, box.bottom to expected.bottom)
                .forEach { (found, drawn) -> assertTrue("$box around $expected", abs(found - drawn) < 2f) }
        }
    }

    @Test
    fun findsNoFaceWithoutSkinTone() {
        assertTrue(detectPeople(context, portrait(200, 300)).isEmpty())
    }
}
