/*
 * Runs MediaPipe's face landmarker on one bitmap in single-image mode and returns each detected
 * face as its list of landmark points. The landmarker gives coordinates as fractions of the image,
 * and they are converted here to the bitmap's pixels.
 */
package com.miravan.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

/** The app's wrapper of MediaPipe Tasks' face landmarker: one [Face] per face, in bitmap pixels. */
object FaceLandmarks {
    class Face(val points: List<PointF>)

    fun detect(context: Context, bitmap: Bitmap): List<Face> {
        /**
         * A landmarker is built from the face_landmarker.task asset on every call, and at most six
         * faces are reported.
         */
        val options = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
            .setRunningMode(RunningMode.IMAGE)
            .setNumFaces(6)
            .build()
        /**
         * The use block closes the landmarker after detection, even when detection throws.
         * Example: a landmark at x 0.5 on a 400 px wide bitmap becomes x 200.
         */
        return FaceLandmarker.createFromOptions(context, options).use { landmarker ->
            landmarker.detect(BitmapImageBuilder(bitmap).build()).faceLandmarks().map { face ->
                Face(face.map { PointF(it.x() * bitmap.width, it.y() * bitmap.height) })
            }
        }
    }
}
