/*
 * Checks that normalized clamps every strength to the range 0 to 1 and exposure to the range −1 to
 * 1, leaving values already in range, such as 0.4 and −0.5, unchanged.
 */
package com.miravan.app

import org.junit.Assert.assertEquals
import org.junit.Test

class RetouchSettingsTest {
    @Test
    fun normalizedClampsEachStrengthAndExposureToMinusOneToOne() {
        val wild = RetouchSettings(2f, -1f, -3f, 1.5f, -0.2f, 9f, -9f, 0.4f)
        assertEquals(RetouchSettings(1f, 0f, -1f, 1f, 0f, 1f, 0f, 0.4f), wild.normalized())
        assertEquals(-0.5f, RetouchSettings(exposure = -0.5f).normalized().exposure)
        assertEquals(1f, RetouchSettings(exposure = 3f).normalized().exposure)
    }
}
