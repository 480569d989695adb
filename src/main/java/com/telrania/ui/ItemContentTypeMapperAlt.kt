package com.telrania.ui

internal class ItemContentTypeMapperAlt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list position to that item's content type.
     */
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])

}
