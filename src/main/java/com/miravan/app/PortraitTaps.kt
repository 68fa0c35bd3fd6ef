/*
 * Maps a tap on the displayed portrait to photo pixels, then either places a manual face box
 * centred there or selects the existing box under the tap. All results go into the caller's shared
 * Compose state, and placement mode turns itself off after a box is placed.
 */
package com.miravan.app

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPortraitTaps(
    left: Float,
    fit: Float,
    top: Float,
    photo: Bitmap,
    placingManually: MutableState<Boolean>,
    manualAreaScale: MutableFloatState,
    boxes: MutableState<List<FaceBox>>,
    selected: MutableIntState,
    landmarks: MutableState<List<List<Pt>?>>,
    manualCenterX: MutableFloatState,
    manualCenterY: MutableFloatState,
    status: MutableState<String>
) {
    detectTapGestures { tap: Offset ->
        val photoPt = Pt((tap.x - left) / fit, (tap.y - top) / fit)
        if (placingManually.value) {
            val imageW = photo.width.toFloat()
            val imageH = photo.height.toFloat()
            // For a 1000 px wide photo at area scale 1, the half width is 95 and the half height
            // is 95 × 1.22 = 115.9.
            val halfWidth = (0.095f * imageW * manualAreaScale.floatValue)
                .coerceAtLeast(25f).coerceAtMost(imageW * 0.27f)
            val halfHeight = (halfWidth * 1.22f).coerceAtMost(imageH * 0.26f)
            val centerX = photoPt.x.coerceIn(0f, imageW)
            val centerY = photoPt.y.coerceIn(0f, imageH)
            val created = FaceBox(
                left = (centerX - halfWidth).coerceAtLeast(0f),
                top = (centerY - halfHeight).coerceAtLeast(0f),
                right = (centerX + halfWidth).coerceAtMost(imageW),
                bottom = (centerY + halfHeight).coerceAtMost(imageH)
            )
            // A box clipped to 8 px or less on either side is ignored, and placement mode stays
            // on.
            if (created.right - created.left > 8f && created.bottom - created.top > 8f) {
                // A selected box is overwritten only if it has no landmarks. Otherwise a new box
                // is appended with a null landmark entry, which keeps both lists index-aligned.
                val canReplace = selected.intValue in boxes.value.indices &&
                    landmarks.value.getOrNull(selected.intValue) == null
                if (canReplace) {
                    boxes.value = boxes.value.toMutableList().also { it[selected.intValue] = created }
                } else {
                    boxes.value = boxes.value + created
                    landmarks.value = landmarks.value + null
                    selected.intValue = boxes.value.lastIndex
                }
                // The centre is stored as a fraction of the image size.
                manualCenterX.floatValue = centerX / imageW
                manualCenterY.floatValue = centerY / imageH
                placingManually.value = false
                status.value = "Selection positioned. Adjust the tools and tap Apply."
            }
        } else {
            val candidates = boxes.value.map {
                Bounds(it.left, it.top, it.right, it.bottom)
            }
            // If no box matches, the selection stays unchanged.
            TouchGeometry.matchFace(photoPt, candidates)?.let { selected.intValue = it }
        }
    }
}
