/*
 * Applies pinch and pan gestures to shared zoom and offset state.
 */
package com.miravan.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleTransformGestures(
    zoomState: MutableFloatState,
    moveXState: MutableFloatState,
    moveYState: MutableFloatState
) {
    detectTransformGestures { _, pan, gestureZoom, _ ->
        zoomState.floatValue = (zoomState.floatValue * gestureZoom).coerceIn(1f, 8f)
        moveXState.floatValue = moveXState.floatValue + pan.x
        moveYState.floatValue = moveYState.floatValue + pan.y
    }
}
