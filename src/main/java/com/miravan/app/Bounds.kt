/*
 * Axis-aligned float rectangle whose width and height clamp to zero when inverted; contains
 * includes all four edges.
 */
package com.miravan.app

import kotlin.math.max

data class Bounds(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = max(0f, right - left)
    val height get() = max(0f, bottom - top)
    val center get() = Pt((left + right) / 2, (top + bottom) / 2)
    fun contains(p: Pt) = p.x in left..right && p.y in top..bottom
}
