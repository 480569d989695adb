package com.telrania.mobile

// No per-index content-type key (all items same type). Used only for the queue list.
object NullItemType : (Any) -> Any? { override fun invoke(i: Any) = null }
