/*
 * Maps a lazy-list index to a key by applying key to items[index].
 */
package com.telrania.remote

internal class RowKey(val key: Function1<Any?, Any>, val items: List<Any?>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {
    return key(items[index])
  }
}
