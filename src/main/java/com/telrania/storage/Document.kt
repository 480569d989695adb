package com.telrania.storage

import android.net.Uri

/** One file of a document tree, as listed by [LibrarySource]. */
data class Document(val uri: Uri, val name: String)
