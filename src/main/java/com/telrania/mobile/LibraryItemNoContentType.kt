package com.telrania.mobile

import com.telrania.domain.Song

/**
 * Returning null gives every song the same, unnamed content type.
 */
internal val libraryItemNoContentType: (Song) -> Any? = { null }
