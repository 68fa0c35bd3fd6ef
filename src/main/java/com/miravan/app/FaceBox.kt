/*
 * Four float rectangle edges with value equality and no geometry helpers.
 */
package com.miravan.app

internal data class FaceBox(val left: Float, val top: Float, val right: Float, val bottom: Float)
