/*
 * One drawn lyric piece: text, sung character count, ARGB colour.
 */
package com.telrania.playback

data class StageFragment(val text: String, val sung: Int, val color: Int)
