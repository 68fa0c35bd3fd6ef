/*
 * Turns landmark detections into face boxes paired with their mesh points, drops faces whose
 * outline is missing or non-finite, and sorts the result top to bottom, then left to right.
 */
package com.miravan.app

import android.content.Context
import android.graphics.Bitmap

internal fun detectPeople(context: Context, decoded: Bitmap): List<Pair<FaceBox, List<Pt>>> =
    FaceLandmarks.detect(context, decoded).mapNotNull { face ->
        val meshPts = face.points.map { Pt(it.x, it.y) }
        val outline = FaceMaskGeometry.outline(meshPts) ?: return@mapNotNull null
        if (outline.any { !it.x.isFinite() || !it.y.isFinite() }) return@mapNotNull null
        val box = FaceBox(outline.minOf { it.x }, outline.minOf { it.y }, outline.maxOf { it.x }, outline.maxOf { it.y })
        // A box narrower or shorter than 10 is discarded.
        if (box.right - box.left < 10f || box.bottom - box.top < 10f) return@mapNotNull null
        box to meshPts
    }.sortedWith(compareBy({ it.first.top }, { it.first.left }))
