package com.miravan.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composer

// Re-invokes a composable with its captured arguments when Compose restarts the group.
internal class MainActivityRecomposeLambda(
    private val uri: Uri,
    private val flag: Boolean,
    private val onFirst: (Any?) -> Any?,
    private val onSecond: (Any?) -> Any?,
    private val items: List<*>,
    private val bitmap: Bitmap?,
    private val settings: Map<*, *>,
    private val landmarks: List<*>,
    private val index: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // The argument order must match recomposeContent's parameters. The two lambdas and the two
        // lists share types, so a swap would still compile.
        recomposeContent(uri, flag, onFirst, onSecond, items, bitmap, settings, landmarks, index, composer, i)
    }
}
