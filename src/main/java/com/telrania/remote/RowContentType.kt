package com.telrania.remote

internal class RowContentType(val contentType: Function1<Any?, Any?>, val items: List<Any?>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // Maps a list index to the caller's content type for that item.
    return contentType(items[index])
  }
}
