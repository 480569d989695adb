/*
 * One shown lyric row: fragments, joined ruby readings, upcoming flag.
 */
package com.telrania.playback

data class StageLine(
    val fragments: List<StageFragment>,
    val ruby: String,
    val upcoming: Boolean,
)
