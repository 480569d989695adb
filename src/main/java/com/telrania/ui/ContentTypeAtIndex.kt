/*
 * Maps a list index to the content type of its item.
 */
package com.telrania.ui

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
