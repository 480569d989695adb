/*
 * Published library release: number, song count, download size in bytes, and token.
 */
package com.telrania.playback

data class LibraryOffer(val release: Int, val songs: Int, val downloadBytes: Long, val token: String)
