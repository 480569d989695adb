/*
 * Loads an artwork bitmap through ArtworkCache off the main thread and shows it cropped once it is
 * ready.
 */
package com.telrania.mobile

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun RhythmArt(resource: Int, modifier: Modifier) {
    val context = LocalContext.current.applicationContext
    // Keyed on resource, so a new resource restarts loading. The value stays null, and nothing is
    // drawn, until the IO load returns.
    val art = produceState<ImageBitmap?>(null, resource) {
        value = withContext(Dispatchers.IO) { ArtworkCache.load(context, resource) }
    }.value
    art?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
}
