/*
 * Keeps the current font when either list contains it; a null or unlisted font yields fallback.
 */
package com.telrania.playback

object DefaultFontSelection {
    fun choose(
        current: String?,
        installed: List<String>,
        personal: List<String>,
        fallback: String,
    ): String {
        return current
            ?.takeIf { it in installed || it in personal }
            ?: fallback
    }
}
