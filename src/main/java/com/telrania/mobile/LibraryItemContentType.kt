/*
 * Adapts a per-song content-type function to the index-based form a lazy list expects.
 */
package com.telrania.mobile

import com.telrania.domain.Song

internal class LibraryItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
