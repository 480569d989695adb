package com.telrania.ui

/** Maps an item index to the key of the item at that position. */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * i must be within items' bounds; key is applied on every call.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
