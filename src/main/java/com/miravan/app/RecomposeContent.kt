/*
 * Provides the Export PNG button, which asks for a PNG target document. It then writes the photo
 * with the applied per-face settings on the IO dispatcher and reports the outcome through onStatus
 * and onBusy. The caller's state arrives as untyped values and Any-typed lambdas and is cast back
 * to its real types here.
 */
package com.miravan.app

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val EXPORT_GROUP_KEY = 0x6d760001

/**
 * The export section, in the compiled form of a composable: the composer and the changed flags come
 * last, and the restart group re-runs it through MainActivityRecomposeLambda with the same values.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun recomposeContent(
    photoUri: Uri, busy: Boolean, onBusy: (Any?) -> Any?, onStatus: (Any?) -> Any?,
    boxes: List<*>, preview: Bitmap?, perFace: Map<*, *>, landmarks: List<*>, selected: Int,
    composer: Composer, changed: Int
) {
    // startRestartGroup and endRestartGroup must stay paired around the content. The group key is
    // a fixed constant.
    val group = composer.startRestartGroup(EXPORT_GROUP_KEY)
    val content = @Composable {
        val activity = LocalContext.current as Activity
        val scope = rememberCoroutineScope()
        // The save dialog returns a null target when the user cancels it, and then nothing is
        // written.
        val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { target ->
            if (target == null) return@rememberLauncherForActivityResult
            // Setting busy disables this button and the screen's other buttons until the export
            // ends.
            onBusy(true)
            scope.launch {
                // The result of the try or catch is the status text. On failure, the exception's
                // message is shown, for example one naming an unwritable path.
                val message = try {
                    withContext(Dispatchers.IO) {
                        // A face placed by hand has no landmarks: the export takes an empty list.
                        exportPng(
                            activity, photoUri, target, preview, perFace as Map<Int, RetouchSettings>,
                            boxes as List<FaceBox>, landmarks.map { it as List<Pt>? ?: emptyList() }
                        )
                    }
                    "Saved the retouched photo as PNG."
                } catch (e: Exception) {
                    e.message ?: "Export failed"
                }
                // The status is posted before busy is cleared, on success and on failure alike.
                onStatus(message)
                onBusy(false)
            }
        }
        // The suggested name of the new document.
        Button(onClick = { saver.launch("retouched.png") }, enabled = !busy) { Text("Export PNG") }
    }
    (content as (Composer, Int) -> Unit)(group, 0)
    // endRestartGroup returns null when there is nothing to restart, and in that case no update
    // scope is set.
    group.endRestartGroup()?.updateScope(
        MainActivityRecomposeLambda(photoUri, busy, onBusy, onStatus, boxes, preview, perFace, landmarks, selected)
    )
}
