/*
 * Keeps decoded resource bitmaps in one LRU cache capped at 8 MiB of bitmap bytes and hands them
 * to Compose; memory callbacks, registered on the first load, empty it when memory runs low.
 */
package com.telrania.mobile

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal object ArtworkCache : ComponentCallbacks2 {
  private var registered = false
  // Sized by bitmap bytes, not by entry count
  private val bitmaps = object : LruCache<Int, Bitmap>(8 * 1024 * 1024) {
    override fun sizeOf(key: Int, value: Bitmap) = value.allocationByteCount
  }

  @Synchronized
  fun load(context: Context, resource: Int): ImageBitmap {
    // Registration needs a Context, so it waits for the first load, and the flag keeps it to one
    // registration.
    if (!registered) {
      context.registerComponentCallbacks(this)
      registered = true
    }
    // A miss decodes at native size in 32-bit colour and caches the result, while a failed decode
    // throws instead of storing null.
    val bitmap = bitmaps[resource] ?: BitmapFactory.decodeResource(
      context.resources,
      resource,
      BitmapFactory.Options().apply {
        inScaled = false
        inPreferredConfig = Bitmap.Config.ARGB_8888
      }
    ).also { checkNotNull(it) { "Missing Rhythm artwork" }; bitmaps.put(resource, it) }
    return bitmap.asImageBitmap()
  }

  @Synchronized override fun onTrimMemory(level: Int) {
    // Lower trim levels keep the cache.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) bitmaps.evictAll()
  }
  @Synchronized override fun onLowMemory() = bitmaps.evictAll()
  override fun onConfigurationChanged(config: Configuration) = Unit
}
