/*
 * Delegates to RetouchEngine.render, returning its bitmap for the given edits and untouched areas.
 */
package com.miravan.app

import android.graphics.Bitmap
import android.graphics.Rect

internal fun renderPortrait(original: Bitmap, edits: List<FaceEdit>, untouched: List<Rect>): Bitmap =
    RetouchEngine.render(original, edits, untouched)
