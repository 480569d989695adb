package com.telrania.ui

/** Content type lookup that gives every item a null content type. */
private val NullContentType: (Any?) -> Nothing? = { null }
