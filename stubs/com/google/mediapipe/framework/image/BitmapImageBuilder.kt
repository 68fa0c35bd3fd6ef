// Stand-in for MediaPipe's image classes (served by no registry here): only what FaceLandmarks
// calls. The image keeps the bitmap so that the stand-in landmarker can read its pixels.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
