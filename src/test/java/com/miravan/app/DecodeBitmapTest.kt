/*
 * Robolectric tests of decoding. A PNG written from a known bitmap must come back mutable,
 * ARGB_8888 and pixel-identical. Only the preview decode may shrink a large image, and data that
 * isn't an image must raise IOException.
 */
package com.miravan.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DecodeBitmapTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun decodesAPngWithItsSizeAndPixels() {
        // A 30 x 20 gradient, so a wrong pixel order or a lost channel would change the pixel
        // array.
        val source = Bitmap.createBitmap(IntArray(30 * 20) { Color.rgb(it % 256, it / 3 % 256, 90) }, 30, 20, Bitmap.Config.ARGB_8888)
        val decoded = decodePortraitBitmap(activity, Uri.fromFile(source.pngFile()))
        assertTrue(decoded.isMutable)
        assertEquals(Bitmap.Config.ARGB_8888, decoded.config)
        assertArrayEquals(source.pixels(), decoded.pixels())
    }

    @Test
    fun onlyThePreviewIsScaledDownTo2048() {
        // 3000 x 1500 scales by 2048 / 3000 to 2048 x 1024 in the preview decode.
        val uri = Uri.fromFile(Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).pngFile())
        val preview = decodePortraitBitmap(activity, uri)
        assertEquals(2048 to 1024, preview.width to preview.height)
        assertTrue(preview.isMutable)
        // With preview set to false, all 3000 x 1500 pixels are kept.
        val full = decodeBitmap(activity, uri, false)
        assertEquals(3000 to 1500, full.width to full.height)
    }

    @Test
    fun aFileThatIsNotAnImageGivesAnIOException() {
        // A text file with a .png name, so the extension alone must not make it decode.
        val text = File.createTempFile("photo", ".png").apply { writeText("not a picture") }
        assertThrows(IOException::class.java) { decodePortraitBitmap(activity, Uri.fromFile(text)) }
    }
}
