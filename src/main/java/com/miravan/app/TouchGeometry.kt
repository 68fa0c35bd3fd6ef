package com.miravan.app

/** Pure coordinate-mapping helpers so touch handling is unit-testable without Android views. */
object TouchGeometry {

    /**
     * Map a touch point (view space of the displayed bitmap) through the ImageView transform
     * (zoom about center + pan) and ImageView fit-center letterboxing, to image-pixel coordinates.
     */
    fun toImagePoint(
        touchX: Float,
        touchY: Float,
        viewportW: Float,
        viewportH: Float,
        imageW: Float,
        imageH: Float,
        zoom: Float,
        translationX: Float,
        translationY: Float,
    ): Pt {
        // Zero sizes or zoom would divide by zero below, so they throw IllegalArgumentException
        // instead.
        require(viewportW > 0f && viewportH > 0f && imageW > 0f && imageH > 0f && zoom > 0f)
        val cx = viewportW * 0.5f
        val cy = viewportH * 0.5f
        // invert the View matrix: scale about center then translate
        val pxv = (touchX - cx - translationX) / zoom + cx
        val pyv = (touchY - cy - translationY) / zoom + cy
        // invert fit-center letterbox
        val scale = minOf(viewportW / imageW, viewportH / imageH)
        val dx = (viewportW - imageW * scale) * 0.5f
        val dy = (viewportH - imageH * scale) * 0.5f
        // Not clamped: touches in the letterbox bands give negative or beyond-size coordinates.
        return Pt((pxv - dx) / scale, (pyv - dy) / scale)
    }

    /** Smallest containing face wins. */
    fun matchFace(touch: Pt, rects: List<Bounds>): Int? =
        rects.indices
            .filter { rects[it].contains(touch) }
            .minByOrNull { rects[it].width * rects[it].height }
}
