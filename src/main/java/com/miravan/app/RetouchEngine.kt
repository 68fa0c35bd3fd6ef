package com.miravan.app

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Landmark-aware retouching engine.
 *
 * Every slider maps to a bounded pixel operation inside the face mask:
 *   * smoothing   → edge-preserving 3x3 averaging inside the face oval,
 *   * blemishes   → local darkness detector feeding the same averaging,
 *   * tone        → extra blending toward the smoothed neighborhood,
 *   * shine       → luminance-targeted highlight matte,
 *   * exposure    → brightness lift over the face,
 *   * under-eyes  → below-eye brightening masks,
 *   * eyes/teeth  → brightening of light, low-chroma pixels in the eye and open-mouth areas.
 * The alpha channel is preserved, pixels outside the mask are untouched, and
 * [renderInPlace] applies the same pipeline to an existing export bitmap.
 */
object RetouchEngine {
    /** Renders a new retouched bitmap from the unedited frame and the edits. */
    fun render(
        source: Bitmap,
        edits: List<FaceEdit>,
        protectedFaces: List<Rect> = emptyList(),
    ): Bitmap {
        val sourceW = source.width
        val sourceH = source.height
        require(sourceW > 0 && sourceH > 0)
        // A mutable ARGB_8888 copy, so the edits can write to it while source stays readable.
        val output = source.copy(Bitmap.Config.ARGB_8888, true)
            ?: error("Cannot allocate retouch image")
        try {
            for (edit in edits) applyFace(source, output, edit, protectedFaces, sourceW, sourceH)
            return output
        } catch (error: Throwable) {
            // A half-written output is released before the failure propagates, so callers never
            // receive it.
            output.recycle()
            throw error
        }
    }

    /**
     * Applies the edits directly onto an existing mutable bitmap instead of
     * rendering into a second full-frame copy. Each face region's unedited
     * pixels are snapshotted before any write-back, and that snapshot feeds the
     * face's sampling, matching render's read-source/write-copy behavior.
     */
    fun renderInPlace(
        image: Bitmap,
        edits: List<FaceEdit>,
        protectedFaces: List<Rect> = emptyList(),
    ) {
        require(image.isMutable) { "Export image must be mutable" }
        val w = image.width
        val h = image.height
        // Every face region is read before any face is written. If a face overlaps a box written
        // earlier, it still samples unedited pixels.
        val regions = edits.map { edit ->
            val r = edit.rect
            val x0 = r.left.coerceIn(0, w)
            val y0 = r.top.coerceIn(0, h)
            val x1 = r.right.coerceIn(0, w)
            val y1 = r.bottom.coerceIn(0, h)
            val rw = x1 - x0
            val rh = y1 - y0
            if (rw <= 0 || rh <= 0) null
            else IntArray(rw * rh).also { image.getPixels(it, 0, rw, x0, y0, rw, rh) }
        }
        edits.forEachIndexed { index, edit ->
            val snapshot = regions[index] ?: return@forEachIndexed
            // The same bitmap is both source and target. The snapshot replaces the read from
            // source, so this face samples pixels from before any face was written.
            applyFace(image, image, edit, protectedFaces, w, h, regionSnapshot = snapshot)
        }
    }

    private fun applyFace(
        source: Bitmap, target: Bitmap, edit: FaceEdit, excluded: List<Rect>,
        sourceW: Int, sourceH: Int, regionSnapshot: IntArray? = null,
    ) {
        val r = edit.rect
        val x0 = r.left.coerceIn(0, sourceW)
        val y0 = r.top.coerceIn(0, sourceH)
        val x1 = r.right.coerceIn(0, sourceW)
        val y1 = r.bottom.coerceIn(0, sourceH)
        val w = x1 - x0
        val h = y1 - y0
        // Boxes under 5 px on either side are left untouched.
        if (w < 5 || h < 5) return
        // Stage the whole affected face into one contiguous buffer so repair
        // can read immutable original context while writing back, instead of
        // letting already processed pixels cascade.
        // renderInPlace passes a pre-read snapshot instead.
        val original = regionSnapshot ?: IntArray(w * h).also {
            source.getPixels(it, 0, w, x0, y0, w, h)
        }
        // The write-back covers the whole box, so pixels skipped below must keep their original
        // value here.
        val result = original.clone()
        val s = edit.settings.normalized()
        // With a full 468-point mesh, sampling follows the face outline and
        // features follow the mesh's eye / mouth / nose points. Without a mesh
        // the face-box ellipse and generic proportions are used.
        val meshed = edit.landmarks?.takeIf { it.size >= 468 }
        val outline = FaceMaskGeometry.outline(meshed)
        // Center and radii come from the unclamped rect, so a face partly outside the frame keeps
        // its true geometry.
        val cx = (r.left + r.right) * 0.5f
        val cy = (r.top + r.bottom) * 0.5f
        val rx = max(1f, r.width() * 0.47f)
        val ry = max(1f, r.height() * 0.48f)
        // Feather width: a 100 px face gives 4.5 px, and faces under about 44 px get the 2 px
        // floor.
        val feather = max(2f, min(r.width(), r.height()) * 0.045f)
        val leftEye = if (meshed != null) midpoint(meshed[33], meshed[133])
            else Pt(cx - r.width() * 0.18f, cy - r.height() * 0.17f)
        val rightEye = if (meshed != null) midpoint(meshed[362], meshed[263])
            else Pt(cx + r.width() * 0.18f, cy - r.height() * 0.17f)
        val leftEyeLower = if (meshed != null) meshed[145] else leftEye
        val rightEyeLower = if (meshed != null) meshed[374] else rightEye
        val mouth = if (meshed != null) midpoint(meshed[13], meshed[14])
            else Pt(cx, cy + r.height() * 0.22f)
        val mouthWidth = if (meshed != null) abs(meshed[291].x - meshed[61].x)
            else r.width() * 0.32f
        // Mouth is open when the inner-lip gap is a real fraction of the face;
        // only an open mouth has a lit interior worth brightening.
        val mouthOpen = meshed != null && abs(meshed[13].y - meshed[14].y) > r.height() * 0.012f

        for (y in y0 until y1) {
            // When an outline is available, jaw-aware spans bound the row.
            val span = outline?.let { FaceMaskGeometry.span(y + 0.5f, it) }
            if (outline != null && span == null) continue
            for (x in x0 until x1) {
                // Protected rects are half-open: right and bottom edges are excluded from
                // protection.
                if (excluded.any { x >= it.left && x < it.right && y >= it.top && y < it.bottom }) continue
                val px = x + 0.5f
                val py = y + 0.5f
                // Distance inside the face edge: outline span, else the face-box ellipse.
                val edgeScore = if (span != null) min(px - span.first, span.second - px)
                    else {
                        val ex = (px - cx) / rx
                        val ey = (py - cy) / ry
                        (1f - ex * ex - ey * ey) * min(rx, ry) * 0.5f
                    }
                if (edgeScore <= 0f) continue
                val rim = FaceMaskGeometry.feather(edgeScore, 0f, feather)
                // Nose position: tip from the mesh, else the face-box center.
                val nose = if (meshed != null) meshed[1] else Pt(cx, cy)
                val mask = (rim * minOf(
                    excludeEllipse(px, py, leftEye, r.width() * 0.16f, r.height() * 0.105f),
                    excludeEllipse(px, py, rightEye, r.width() * 0.16f, r.height() * 0.105f),
                    excludeEllipse(px, py, mouth, mouthWidth * 0.72f, r.height() * 0.11f),
                    excludeEllipse(
                        px, py,
                        Pt(nose.x, nose.y + r.height() * 0.035f),
                        r.width() * 0.09f, r.height() * 0.10f,
                    ),
                )).coerceIn(0f, 1f)
                val lx = x - x0
                val ly = y - y0
                val i = ly * w + lx
                val o = original[i]
                val red0 = Color.red(o).toFloat()
                val green0 = Color.green(o).toFloat()
                val blue0 = Color.blue(o).toFloat()
                val yLum = 0.2126f * red0 + 0.7152f * green0 + 0.0722f * blue0

                var outRed: Float
                var outGreen: Float
                var outBlue: Float
                // With a negligible mask or all three sliders at zero, the 3×3 window is skipped.
                if (mask > 0.001f && (s.smooth > 0f || s.blemishes > 0f || s.tone > 0f)) {
                    // Edge-preserving window: similar neighbors weigh more, so
                    // local contrast survives while pores and blemishes contribute less.
                    var smoothR = 0f; var smoothG = 0f; var smoothB = 0f; var windowWeight = 0f
                    for (dy in -1..1) for (dx in -1..1) {
                        // Neighbors are clamped to the box and read from original, never from
                        // result, so repaired pixels do not feed later ones. At box borders, edge
                        // pixels repeat.
                        val sx = (lx + dx).coerceIn(0, w - 1)
                        val sy = (ly + dy).coerceIn(0, h - 1)
                        val neighbor = original[sy * w + sx]
                        val nRed = Color.red(neighbor).toFloat()
                        val nGreen = Color.green(neighbor).toFloat()
                        val nBlue = Color.blue(neighbor).toFloat()
                        val similarity = abs(nRed - red0) + abs(nGreen - green0) +
                            abs(nBlue - blue0)
                        // The center counts 2.2 times a neighbor. Weight falls with color
                        // distance: distance 0 gives 1, and distance 100 gives 1 / 5.5 ≈ 0.18.
                        val weight = (if (dx == 0 && dy == 0) 2.2f else 1f) /
                            (1f + similarity * 0.045f)
                        smoothR += nRed * weight
                        smoothG += nGreen * weight
                        smoothB += nBlue * weight
                        windowWeight += weight
                    }
                    val smoothedRed = smoothR / windowWeight
                    val smoothedGreen = smoothG / windowWeight
                    val smoothedBlue = smoothB / windowWeight
                    val localLuma = 0.2126f * smoothedRed +
                        0.7152f * smoothedGreen + 0.0722f * smoothedBlue
                    // A pixel darker than its smoothed neighborhood counts as a spot.
                    val spot = (FaceMaskGeometry.feather(localLuma - yLum, 10f, 30f) *
                        s.blemishes * 0.7f).coerceIn(0f, 0.7f)
                    // The cap of 0.78 means a fully masked pixel always keeps at least 22% of its
                    // own color.
                    val repairWeight = (s.smooth * 0.4f + spot + s.tone * 0.1f)
                        .coerceIn(0f, 0.78f) * mask
                    outRed = red0 + (smoothedRed - red0) * repairWeight
                    outGreen = green0 + (smoothedGreen - green0) * repairWeight
                    outBlue = blue0 + (smoothedBlue - blue0) * repairWeight
                } else {
                    outRed = red0; outGreen = green0; outBlue = blue0
                }

                val brightness = s.exposure * 0.085f * mask
                val matte = s.shine * 0.075f *
                    FaceMaskGeometry.feather(yLum, 180f, 245f) * mask
                var adjustmentDelta = brightness - matte
                val underEyes = s.underEyes * 0.082f *
                    max(
                        ellipse(
                            px, py,
                            Pt(leftEyeLower.x, leftEyeLower.y + r.height() * 0.082f),
                            r.width() * 0.175f, r.height() * 0.075f,
                        ),
                        ellipse(
                            px, py,
                            Pt(rightEyeLower.x, rightEyeLower.y + r.height() * 0.082f),
                            r.width() * 0.175f, r.height() * 0.075f,
                        ),
                    ) * rim
                adjustmentDelta += underEyes
                val high = max(red0, max(green0, blue0))
                val low = min(red0, min(green0, blue0))
                val chroma = high - low
                // Only light, near-neutral pixels are brightened, so skin and iris color stay as
                // they are.
                if (yLum > 120f && chroma < 55f) {
                    adjustmentDelta += s.eyeBrighten * 0.055f *
                        max(
                            ellipse(px, py, leftEye, r.width() * 0.1f, r.height() * 0.044f),
                            ellipse(px, py, rightEye, r.width() * 0.1f, r.height() * 0.044f),
                        ) * rim
                }
                // Teeth brightening needs the mouth open — a closed mouth
                // has no visible lit interior and would only grey out lips.
                if (mouthOpen && yLum > 130f && chroma < 50f) {
                    val teeth = ellipse(px, py, mouth, mouthWidth * 0.35f, r.height() * 0.048f)
                    adjustmentDelta += s.teethBrighten * 0.065f * teeth * rim
                }
                // A positive delta moves each channel that fraction of the way to white: 200 with
                // 0.1 becomes 205.5. A negative delta scales channels down: 200 with -0.05 becomes
                // 190.
                if (adjustmentDelta != 0f) {
                    if (adjustmentDelta > 0f) {
                        outRed += (255f - outRed) * adjustmentDelta
                        outGreen += (255f - outGreen) * adjustmentDelta
                        outBlue += (255f - outBlue) * adjustmentDelta
                    } else {
                        val scale = 1f + adjustmentDelta
                        outRed *= scale
                        outGreen *= scale
                        outBlue *= scale
                    }
                }
                // The original alpha is kept exactly.
                result[i] = Color.argb(
                    Color.alpha(o),
                    outRed.roundToInt().coerceIn(0, 255),
                    outGreen.roundToInt().coerceIn(0, 255),
                    outBlue.roundToInt().coerceIn(0, 255),
                )
            }
        }
        target.setPixels(result, 0, w, x0, y0, w, h)
    }

    private fun midpoint(a: Pt, b: Pt) = Pt((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f)

    /** Soft membership of (x, y) in the ellipse centered at [c]. */
    private fun ellipse(x: Float, y: Float, c: Pt, rx: Float, ry: Float): Float {
        // The radius squared is floored at 1, so tiny or zero radii never divide by zero.
        val dist = (x - c.x) * (x - c.x) / max(1f, rx * rx) +
            (y - c.y) * (y - c.y) / max(1f, ry * ry)
        // The value is 1 - dist, which is 1 at the center and 0 on the boundary, before
        // feathering.
        return FaceMaskGeometry.feather(1f - dist, 0f, 0.32f)
    }

    private fun excludeEllipse(x: Float, y: Float, c: Pt, rx: Float, ry: Float): Float =
        1f - ellipse(x, y, c, rx, ry)
}
