/*
 * Groups an integer Rect, a RetouchSettings and an optional Pt list, null by default.
 */
package com.miravan.app

import android.graphics.Rect

data class FaceEdit(val rect: Rect, val settings: RetouchSettings, val landmarks: List<Pt>? = null)
