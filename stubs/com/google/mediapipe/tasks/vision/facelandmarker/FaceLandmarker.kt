// Stand-in for MediaPipe Tasks' face landmarker (served by no registry here), which is not
// rebuilt: no face-mesh model is shipped or read. It works on the pixels it is given: each
// 4-connected region of skin-toned pixels of at least 400 pixels is a face, largest first, up to
// the number of faces asked for, and its 478 landmarks lie on the ellipse inscribed in the
// region's bounding box, landmark i at the angle 2*pi*i/478.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class FaceLandmarker private constructor(private val numFaces: Int) : AutoCloseable {

    fun detect(image: MPImage): FaceLandmarkerResult {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val seen = BooleanArray(w * h)
        val stack = IntArray(w * h)
        // Each region as left, top, right, bottom (inclusive) and its pixel count.
        val regions = mutableListOf<IntArray>()
        for (start in pixels.indices) {
            if (seen[start] || !isSkin(pixels[start])) continue
            val region = intArrayOf(w, h, -1, -1, 0)
            var size = 0
            stack[size++] = start
            seen[start] = true
            while (size > 0) {
                val i = stack[--size]
                val x = i % w
                val y = i / w
                region[0] = min(region[0], x); region[1] = min(region[1], y)
                region[2] = max(region[2], x); region[3] = max(region[3], y)
                region[4]++
                for (n in intArrayOf(
                    if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1,
                    if (y > 0) i - w else -1, if (y < h - 1) i + w else -1
                )) {
                    if (n >= 0 && !seen[n] && isSkin(pixels[n])) {
                        seen[n] = true
                        stack[size++] = n
                    }
                }
            }
            if (region[4] >= 400) regions += region
        }
        val faces = regions.sortedByDescending { it[4] }.take(numFaces).map { r ->
            val rx = (r[2] + 1 - r[0]) / 2f
            val ry = (r[3] + 1 - r[1]) / 2f
            val cx = r[0] + rx
            val cy = r[1] + ry
            List(LANDMARKS) { i ->
                val angle = 2 * PI * i / LANDMARKS
                NormalizedLandmark(
                    (cx + rx * cos(angle)).toFloat() / w,
                    (cy + ry * sin(angle)).toFloat() / h
                )
            }
        }
        return FaceLandmarkerResult(faces)
    }

    /**
     * Empty: nothing is released, whereas MediaPipe's landmarker frees its native resources on
     * close.
     */
    override fun close() {}

    private fun isSkin(color: Int): Boolean {
        val r = color shr 16 and 0xff
        val g = color shr 8 and 0xff
        val b = color and 0xff
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - min(g, b) > 15
    }

    class FaceLandmarkerOptions private constructor(internal val numFaces: Int) {
        class Builder {
            private var numFaces = 1
            /**
             * Base options and running mode are dropped, so they never affect detection.
             */
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumFaces(count: Int) = apply { numFaces = count }
            fun build() = FaceLandmarkerOptions(numFaces)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        private const val LANDMARKS = 478

        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options.numFaces)
    }
}

/**
 * Only landmarks are held; MediaPipe's result also carries blendshapes, transformation matrices
 * and a timestamp.
 */
class FaceLandmarkerResult internal constructor(private val faces: List<List<NormalizedLandmark>>) {
    fun faceLandmarks() = faces
}
