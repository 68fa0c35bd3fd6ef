// Stand-in for MediaPipe Tasks (served by no registry here): only what FaceLandmarks calls. The
// model asset path is taken and never read; no model file is shipped.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor() {
    class Builder {
        fun setModelAssetPath(path: String) = this
        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
