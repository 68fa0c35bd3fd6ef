/*
 * Turns a mesh of at least 468 points into its outer contour, measures where that contour crosses
 * a horizontal line, and greedily pairs boxes with meshes. Outline feeds uniqueMatch. feather
 * supplies a clamped linear ramp.
 */
package com.miravan.app

import kotlin.math.max
import kotlin.math.min

object FaceMaskGeometry {
    // Face Mesh outer-oval contour indices.
    val oval = intArrayOf(
        10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288,
        397, 365, 379, 378, 400, 377, 152, 148, 176, 149, 150, 136,
        172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
    )

    /**
     * Null when points is null or shorter than 468, so every oval index is in range; otherwise the
     * contour in oval order.
     */
    fun outline(points: List<Pt>?) = points?.takeIf { it.size >= 468 }?.let { source ->
        oval.map { source[it] }
    }

    fun span(y: Float, outline: List<Pt>): Pair<Float, Float>? {
        if (outline.size < 3) return null
        var left = Float.POSITIVE_INFINITY
        var right = Float.NEGATIVE_INFINITY
        for (i in outline.indices) {
            val a = outline[i]; val b = outline[(i + 1) % outline.size]
            // The half-open test counts a shared vertex once and skips horizontal edges, so the
            // slope division below never divides by zero.
            if ((a.y <= y && y < b.y) || (b.y <= y && y < a.y)) {
                // Example: edge (0,0)-(10,10) at y=5 gives x=5.
                val x = a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y)
                if (x < left) left = x
                if (x > right) right = x
            }
        }
        // Null when no edge crosses y, leaving infinities, or when every crossing has the same x.
        return if (left < right && left.isFinite() && right.isFinite()) left to right else null
    }

    fun uniqueMatch(
        boxes: List<Bounds>,
        faces: List<List<Pt>>
    ): List<Int?> {
        // Greedy unique assignment: best-scoring proposals first, each box
        // and each face used at most once.
        data class Proposal(val box: Int, val face: Int, val score: Float)
        val proposals = mutableListOf<Proposal>()
        boxes.forEachIndexed { boxIndex, box ->
            faces.forEachIndexed { faceIndex, mesh ->
                val contour = outline(mesh) ?: return@forEachIndexed
                val meshLeft = contour.minOf { it.x }
                val meshRight = contour.maxOf { it.x }
                val meshTop = contour.minOf { it.y }
                val meshBottom = contour.maxOf { it.y }
                val centerX = (meshLeft + meshRight) * 0.5f
                val centerY = (meshTop + meshBottom) * 0.5f
                val distanceSquared = (centerX - box.center.x) * (centerX - box.center.x) +
                    (centerY - box.center.y) * (centerY - box.center.y)
                val diagonalSquared =
                    box.width * box.width + box.height * box.height
                // Squared offset over squared diagonal; the floor of 1 avoids dividing by zero.
                // Example: box 60x80 (diagonal² 10000), offset (30,40) gives 2500/10000=0.25.
                val normalizedDistance = distanceSquared / max(1f, diagonalSquared)
                val intersectionWidth = max(
                    0f,
                    min(meshRight, box.right) - max(meshLeft, box.left)
                )
                val intersectionHeight = max(
                    0f,
                    min(meshBottom, box.bottom) - max(meshTop, box.top)
                )
                val intersection = intersectionWidth * intersectionHeight
                val union = box.width * box.height +
                    (meshRight - meshLeft) * (meshBottom - meshTop) -
                    intersection
                val iou = if (union > 0f) intersection / union else 0f
                // Lower score is better. Example: distance 0.25, IoU 0.4 gives -0.15.
                if (iou > 0.12f && normalizedDistance < 0.5f) {
                    proposals += Proposal(boxIndex, faceIndex, normalizedDistance - iou)
                }
            }
        }
        val assignments = MutableList<Int?>(boxes.size) { null }
        val used = mutableSetOf<Int>()
        // Ascending sort takes the best pairs first; later pairs for a filled box or used face are
        // skipped, and boxes with no accepted pair stay null.
        proposals.sortedBy { it.score }.forEach { proposal ->
            if (assignments[proposal.box] != null || proposal.face in used) return@forEach
            assignments[proposal.box] = proposal.face
            used += proposal.face
        }
        return assignments
    }

    /**
     * 0 at start, 1 at end, clamped; the 0.0001 floor keeps the divisor positive. Example: value
     * 15, start 10, end 20 gives 0.5.
     */
    fun feather(value: Float, start: Float, end: Float) =
        ((value - start) / max(0.0001f, end - start)).coerceIn(0f, 1f)
}
