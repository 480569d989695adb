package com.telrania.mobile

// Content-type resolver for the queue list.
class ContentTypeIndex(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * The index must be within the item list; a null result from the content type function means
     * no type.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
