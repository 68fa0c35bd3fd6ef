/*
 * Decodes an image URI to a bitmap through decodeBitmap, passing true.
 */
package com.miravan.app

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri

internal fun decodePortraitBitmap(context: Activity, imageUri: Uri): Bitmap =
    decodeBitmap(context, imageUri, true)
