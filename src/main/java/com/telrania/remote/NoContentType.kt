package com.telrania.remote

// Default content type of every item: none.
internal object NoContentType : Function1<Any?, Nothing?> {
  /**
   * Returns null for any item, so no content type is set.
   */
  override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
