/*
 * Builds the single retouching screen and keeps all of its state in remembered Compose state.
 * Opening a photo decodes a preview and finds faces off the main thread. It then resets the boxes,
 * landmarks, selection, per-face settings, pan and zoom. Taps on the photo select a face or place
 * one, and the sliders edit a working copy of the selected face's settings. Apply stores that copy
 * in perFace and re-renders the preview, changing every edited face and protecting the rest.
 * Export is handed to recomposeContent with the current state, and busy disables the buttons while
 * a background job runs.
 */
package com.miravan.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.roundToInt

/** The whole screen: open a photo, find or place faces, retouch the selected one, export. */
@Composable
fun MiraVanApp() {
    // The helpers below are given an Activity, so this must be composed inside one; any other
    // context fails the cast.
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    // Set only after a photo has decoded and been searched successfully. The Export section is
    // shown only while it is non-null.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    // The decoded photo that every Apply renders from. It is never overwritten by a retouch.
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    // What the canvas draws: the same bitmap as preview after opening, then the result of each
    // Apply.
    var shown by remember { mutableStateOf<Bitmap?>(null) }
    // Kept as a state holder rather than a delegated var, because the holder itself is handed to
    // detectPortraitTaps.
    val boxes = remember { mutableStateOf(emptyList<FaceBox>()) }
    // Index-aligned with boxes; null for a face placed by hand.
    val landmarks = remember { mutableStateOf(emptyList<List<Pt>?>()) }
    // -1 means that no face is selected. Apply is enabled only while this is a valid index into
    // boxes.
    val selected = remember { mutableIntStateOf(-1) }
    // Settings stored by Apply, keyed by box index. At render time, a face with an entry is edited
    // and every other face is protected.
    var perFace by remember { mutableStateOf(emptyMap<Int, RetouchSettings>()) }
    // The placing flag and the placed-face size and centre are handed as holders to
    // detectPortraitTaps. The size comes from its own slider and belongs to no face's settings.
    val placing = remember { mutableStateOf(false) }
    val manualAreaScale = remember { mutableFloatStateOf(1f) }
    val manualCenterX = remember { mutableFloatStateOf(0.5f) }
    val manualCenterY = remember { mutableFloatStateOf(0.5f) }
    // The pinch and pan state, read in the photo's graphicsLayer and reset to identity when a new
    // photo opens.
    val zoom = remember { mutableFloatStateOf(1f) }
    val moveX = remember { mutableFloatStateOf(0f) }
    val moveY = remember { mutableFloatStateOf(0f) }
    val status = remember { mutableStateOf("Open a portrait photo to begin.") }
    // True while a decode, render or export runs; the buttons that start one are disabled
    // meanwhile.
    var busy by remember { mutableStateOf(false) }
    // The sliders start from the selected face's applied settings, or the defaults.
    var settings by remember(selected.intValue, perFace, boxes.value) {
        mutableStateOf(perFace[selected.intValue] ?: RetouchSettings())
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = true
        status.value = "Finding faces…"
        scope.launch {
            try {
                // Decoding and detection both run on the Default dispatcher, and the pair comes
                // back together.
                val (bitmap, found) = withContext(Dispatchers.Default) {
                    decodePortraitBitmap(activity, uri).let { it to detectPeople(activity, it) }
                }
                // The state is replaced only after both steps succeed, so a failure keeps the
                // previous photo and its faces on screen.
                photoUri = uri
                preview = bitmap
                shown = bitmap
                boxes.value = found.map { it.first }
                landmarks.value = found.map { it.second }
                // The first detected face is selected, so Apply works at once when any face was
                // found.
                selected.intValue = if (found.isEmpty()) -1 else 0
                perFace = emptyMap()
                zoom.floatValue = 1f
                moveX.floatValue = 0f
                moveY.floatValue = 0f
                // Example: two faces give "Found 2 faces…", and one face gives "Found 1 face…".
                status.value = if (found.isEmpty()) "No faces found. Tap Place face, then tap the photo where a face is."
                    else "Found ${found.size} face${if (found.size == 1) "" else "s"}. Tap a face to select it."
            } catch (e: Exception) {
                // The exception's own message is shown when there is one.
                status.value = e.message ?: "Cannot open the photo"
            } finally {
                // Clears busy on success and on failure, so the buttons never stay disabled after
                // an open.
                busy = false
            }
        }
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(status.value)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any image MIME type can be picked.
                    Button(onClick = { picker.launch("image/*") }, enabled = !busy) { Text("Open photo") }
                    // Place face only arms the next tap on the photo. It is enabled once a preview
                    // exists.
                    Button(onClick = {
                        placing.value = true
                        status.value = "Tap the photo where the face is."
                    }, enabled = !busy && preview != null) { Text("Place face") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        val photo = preview ?: return@Button
                        val faces = boxes.value
                        val marks = landmarks.value
                        val applied = perFace + (selected.intValue to settings)
                        perFace = applied
                        busy = true
                        scope.launch {
                            // As exportPng builds them: faces with settings are edited, the others protected.
                            shown = withContext(Dispatchers.Default) {
                                // faces and marks were read at the tap, so the render uses the
                                // lists as they were when Apply was pressed.
                                renderPortrait(
                                    photo,
                                    faces.mapIndexedNotNull { i, box -> applied[i]?.let { FaceEdit(box.toRect(), it, marks.getOrNull(i)) } },
                                    faces.filterIndexed { i, _ -> i !in applied }.map { it.toRect() }
                                )
                            }
                            busy = false
                            status.value = "Retouch applied."
                        }
                    }, enabled = !busy && selected.intValue in boxes.value.indices) { Text("Apply") }
                    // The export section appears only after a photo has been opened. Its busy and
                    // status changes come back through the two lambdas.
                    photoUri?.let { uri ->
                        recomposeContent(
                            uri, busy, { busy = it as Boolean }, { status.value = it as String },
                            boxes.value, preview, perFace, landmarks.value, selected.intValue, currentComposer, 0
                        )
                    }
                }
                // The photo area and the slider column both have weight 1, so they split the
                // remaining height evenly. The outer pointerInput is keyed on Unit, so the pinch
                // and pan handler runs once for the life of this box.
                BoxWithConstraints(
                    Modifier.fillMaxWidth().weight(1f).clipToBounds()
                        .pointerInput(Unit) { handleTransformGestures(zoom, moveX, moveY) }
                ) {
                    val photo = preview
                    if (photo != null) {
                        // Fit-centre layout; the taps are read inside the zoom layer, so they map straight to photo pixels.
                        val fit = min(constraints.maxWidth / photo.width.toFloat(), constraints.maxHeight / photo.height.toFloat())
                        val left = (constraints.maxWidth - photo.width * fit) / 2
                        val top = (constraints.maxHeight - photo.height * fit) / 2
                        Canvas(
                            Modifier.fillMaxSize()
                                .graphicsLayer {
                                    scaleX = zoom.floatValue
                                    scaleY = zoom.floatValue
                                    translationX = moveX.floatValue
                                    translationY = moveY.floatValue
                                }
                                .pointerInput(photo, left, top, fit) {
                                    detectPortraitTaps(
                                        left, fit, top, photo, placing, manualAreaScale, boxes, selected,
                                        landmarks, manualCenterX, manualCenterY, status
                                    )
                                },
                            contentDescription = "Photo"
                        ) {
                            // Draws the retouched result when there is one, otherwise the preview,
                            // and always into the preview's fitted rectangle.
                            drawImage(
                                (shown ?: photo).asImageBitmap(),
                                dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                                dstSize = IntSize((photo.width * fit).roundToInt(), (photo.height * fit).roundToInt())
                            )
                            // Box coordinates are in preview pixels and are mapped with the same
                            // fit and offsets as the image. The selected box is yellow and drawn
                            // with a thicker stroke.
                            boxes.value.forEachIndexed { i, box ->
                                val chosen = i == selected.intValue
                                drawRect(
                                    if (chosen) Color.Yellow else Color.White,
                                    Offset(left + box.left * fit, top + box.top * fit),
                                    Size((box.right - box.left) * fit, (box.bottom - box.top) * fit),
                                    style = Stroke(if (chosen) 4f else 2f)
                                )
                            }
                        }
                    }
                }
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                    // Sets the size used for the next face placed by hand. It keeps its value
                    // across faces and photos.
                    LabeledSlider("Placed face size", manualAreaScale.floatValue, 0.3f..3f) { manualAreaScale.floatValue = it }
                    // Each slider changes only the working copy; nothing reaches perFace until
                    // Apply.
                    LabeledSlider("Smooth", settings.smooth) { settings = settings.copy(smooth = it) }
                    LabeledSlider("Blemishes", settings.blemishes) { settings = settings.copy(blemishes = it) }
                    // Exposure is the only setting that goes below zero, from −1 to 1; the other
                    // settings use the default range of 0 to 1.
                    LabeledSlider("Exposure", settings.exposure, -1f..1f) { settings = settings.copy(exposure = it) }
                    LabeledSlider("Shine", settings.shine) { settings = settings.copy(shine = it) }
                    LabeledSlider("Under eyes", settings.underEyes) { settings = settings.copy(underEyes = it) }
                    LabeledSlider("Eye brighten", settings.eyeBrighten) { settings = settings.copy(eyeBrighten = it) }
                    LabeledSlider("Teeth brighten", settings.teethBrighten) { settings = settings.copy(teethBrighten = it) }
                    LabeledSlider("Tone", settings.tone) { settings = settings.copy(tone = it) }
                }
            }
        }
    }
}

/**
 * The label doubles as the slider's content description, so the slider can be found by its label.
 */
@Composable
private fun LabeledSlider(
    label: String, value: Float, range: ClosedFloatingPointRange<Float> = 0f..1f, onChange: (Float) -> Unit
) {
    Text(label)
    Slider(value, onChange, Modifier.semantics { contentDescription = label }, valueRange = range)
}

/**
 * toInt truncates toward zero. Example: left 12.7 becomes 12 and right 80.9 becomes 80.
 */
private fun FaceBox.toRect() = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
