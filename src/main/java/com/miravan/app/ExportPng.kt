/*
 * Writes the full-size image to the target URI as a PNG, first re-applying any per-face retouch
 * settings that were chosen on a preview. Face boxes and landmarks in preview coordinates are
 * scaled up to full size. Faces with settings become edits, and the rest are passed as untouched
 * areas. RetouchEngine then draws into the full bitmap before it is compressed.
 */
package com.miravan.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import java.io.IOException

internal fun exportPng(
    context: Activity, input: Uri, target: Uri,
    preview: Bitmap?, perFace: Map<Int, RetouchSettings>, faces: List<FaceBox>,
    landmarks: List<List<Pt>>
) {
    val full = decodeBitmap(context, input, false)
    try {
        val stream = context.contentResolver.openOutputStream(target, "wt")
            ?: throw IOException("Cannot write file")
        if (preview != null && perFace.isNotEmpty()) {
            // X and Y are scaled separately to map preview coordinates onto the full image; for
            // example, a 4000-wide image with a 1000-wide preview gives a scale of 4.
            val scaleX = full.width.toFloat() / preview.width
            val scaleY = full.height.toFloat() / preview.height
            val edits = faces.mapIndexedNotNull { index, box ->
                val settings = perFace[index] ?: return@mapIndexedNotNull null
                val lm = landmarks.getOrNull(index)
                FaceEdit(
                    Rect(
                        (box.left * scaleX).toInt(), (box.top * scaleY).toInt(),
                        (box.right * scaleX).toInt(), (box.bottom * scaleY).toInt()
                    ),
                    settings,
                    lm?.map { p -> Pt(p.x * scaleX, p.y * scaleY) }
                )
            }
            val untouched = faces.mapIndexedNotNull { index, box ->
                if (index in perFace.keys) null else Rect(
                    (box.left * scaleX).toInt(), (box.top * scaleY).toInt(),
                    (box.right * scaleX).toInt(), (box.bottom * scaleY).toInt()
                )
            }
            RetouchEngine.renderInPlace(full, edits, untouched)
        }
        stream.use { out ->
            if (!full.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("Export failed")
        }
    } finally {
        // The full bitmap is recycled even when writing throws.
        full.recycle()
    }
}
