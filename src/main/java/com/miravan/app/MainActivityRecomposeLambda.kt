/*
 * Stores the photo, busy flag, callbacks, face data and selection as fields. It acts as a
 * two-argument function, so the runtime can pass its composer and change flags back in.
 */
package com.miravan.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composer

// Re-invokes a composable with its captured arguments when Compose restarts the group.
internal class MainActivityRecomposeLambda(
    private val photoUri: Uri,
    private val busy: Boolean,
    private val onBusy: (Any?) -> Any?,
    private val onStatus: (Any?) -> Any?,
    private val boxes: List<*>,
    private val preview: Bitmap?,
    private val perFace: Map<*, *>,
    private val landmarks: List<*>,
    private val selected: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Forwards the composer and changed flags unchanged.
        recomposeContent(photoUri, busy, onBusy, onStatus, boxes, preview, perFace, landmarks, selected, composer, changed)
    }
}
