// Stand-in for MediaPipe Tasks (served by no registry here): only what FaceLandmarks calls.
package com.google.mediapipe.tasks.components.containers

/** A landmark with x and y as fractions of the image's width and height. */
class NormalizedLandmark internal constructor(private val x: Float, private val y: Float) {
    /**
     * MediaPipe's landmark also has a depth z(), which this one lacks.
     */
    fun x() = x
    fun y() = y
}
