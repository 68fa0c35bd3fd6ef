/*
 * Holds eight retouch strengths with defaults and yields a copy clamped to each field's range.
 */
package com.miravan.app

data class RetouchSettings(
    val smooth: Float = 0.28f,
    val blemishes: Float = 0.30f,
    val exposure: Float = 0.08f,
    val shine: Float = 0.20f,
    val underEyes: Float = 0.22f,
    val eyeBrighten: Float = 0.12f,
    val teethBrighten: Float = 0.12f,
    val tone: Float = 0.15f,
) {
    /**
     * Exposure alone is clamped to -1..1, the rest to 0..1, so smooth 1.4 becomes 1.0 and exposure
     * -2 becomes -1.
     */
    fun normalized(): RetouchSettings = copy(
        smooth = smooth.coerceIn(0f, 1f),
        blemishes = blemishes.coerceIn(0f, 1f),
        exposure = exposure.coerceIn(-1f, 1f),
        shine = shine.coerceIn(0f, 1f),
        underEyes = underEyes.coerceIn(0f, 1f),
        eyeBrighten = eyeBrighten.coerceIn(0f, 1f),
        teethBrighten = teethBrighten.coerceIn(0f, 1f),
        tone = tone.coerceIn(0f, 1f),
    )
}
