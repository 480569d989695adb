/*
 * Returns a null key for every item, whatever the item is.
 */
package com.telrania.ui

object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
