// Stand-in for MediaPipe Tasks (served by no registry here): only what FaceLandmarks calls.
package com.google.mediapipe.tasks.vision.core

/**
 * Only IMAGE exists here; MediaPipe also offers VIDEO and LIVE_STREAM.
 */
enum class RunningMode { IMAGE }
