package com.telrania.ui

internal class ItemKeyMapperAlt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list position to the key of that item; throws when out of range.
     */
    override fun invoke(
        index: Int,
    ): Any? = key(items[index])

}
