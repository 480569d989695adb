/*
 * Adapts a per-song key function to index-based lookup by position in items.
 */
package com.telrania.mobile

import com.telrania.domain.Song

internal class LibraryItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
