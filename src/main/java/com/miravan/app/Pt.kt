/*
 * A plain x, y point, the element type of the face meshes and outlines.
 */
package com.miravan.app

data class Pt(val x: Float, val y: Float)
