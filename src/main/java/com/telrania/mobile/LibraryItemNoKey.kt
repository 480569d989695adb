package com.telrania.mobile

import com.telrania.domain.Song

/**
 * Returning null makes the lazy list fall back to index-based keys.
 */
internal val libraryItemNoKey: (Song) -> Any? = { null }
