package com.telrania.mobile

// Per-index key resolver for the queue list: applies key to the item at the given index.
class KeyedItemIndex(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The index must be within the item list, and the key function must give each item a distinct
     * value.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
