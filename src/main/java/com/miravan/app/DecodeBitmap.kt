/*
 * Reads an image from a content URI into one mutable ARGB_8888 bitmap, shrunk for on-screen
 * preview when asked. A stream that can't be opened and data that can't be decoded both surface as
 * IOException, so callers need only one catch.
 */
package com.miravan.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Decodes into a mutable ARGB_8888 bitmap, since renderInPlace writes into it. A preview is scaled
 * down so its longer side is at most 2048 px; the export decode keeps the full size.
 */
internal fun decodeBitmap(context: Activity, uri: Uri, preview: Boolean): Bitmap {
    val options = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
        inMutable = true
    }
    // The use block closes the stream whether or not decoding succeeds; decodeStream returns null
    // for data it can't decode, which becomes the "Not an image" error.
    val decoded = (context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open image"))
        .use { BitmapFactory.decodeStream(it, null, options) } ?: throw IOException("Not an image")
    val longer = max(decoded.width, decoded.height)
    if (!preview || longer <= 2048) return decoded
    // Example: 3000 x 1500 gives a scale of 2048 / 3000, so the result is 2048 x 1024. The
    // coerceAtLeast(1) keeps a very thin image from reaching a zero side.
    val scale = 2048f / longer
    val scaled = Bitmap.createScaledBitmap(
        decoded, (decoded.width * scale).roundToInt().coerceAtLeast(1),
        (decoded.height * scale).roundToInt().coerceAtLeast(1), true
    )
    decoded.recycle()
    // If the scaled result is not mutable, a mutable copy replaces it.
    return if (scaled.isMutable) scaled
        else scaled.copy(Bitmap.Config.ARGB_8888, true).also { scaled.recycle() }
}
