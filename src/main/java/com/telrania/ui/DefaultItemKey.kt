/*
 * Supplies a key function that maps every item to null.
 */
package com.telrania.ui

public object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?,
    ): Nothing? = null

}
