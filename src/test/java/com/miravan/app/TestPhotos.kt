package com.miravan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

const val SKIN = 0xFFE0AC8C.toInt()

/** A blue picture with a skin-toned ellipse in each of [faces]. */
fun portrait(width: Int, height: Int, vararg faces: RectF): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap)
        canvas.drawColor(0xFF2050C0.toInt())
        faces.forEach { canvas.drawOval(it, Paint().apply { color = SKIN }) }
    }

/**
 * getPixels with a stride of width puts pixel (x, y) at index y * width + x.
 */
fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

fun Bitmap.pngFile(): File = File.createTempFile("photo", ".png").also { file ->
    file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** 478 points on an ellipse, as a face mesh whose outline is that ellipse. */
fun ellipseMesh(cx: Float, cy: Float, rx: Float, ry: Float) = List(478) { i ->
    Pt(cx + rx * cos(2 * PI * i / 478).toFloat(), cy + ry * sin(2 * PI * i / 478).toFloat())
}
