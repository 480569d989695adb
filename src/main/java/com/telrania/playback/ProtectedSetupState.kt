/*
 * Holds an immutable snapshot of protected-catalog setup: download progress, install results and
 * update-check status.
 */
package com.telrania.playback

data class ProtectedSetupState(
    val active: Boolean = false,
    val phase: String = "",
    val message: String = "Download the protected catalog and SoundFonts into app data.",
    val done: Long = 0,
    val total: Long = 0,
    val installed: Boolean = false,
    val songs: Int = 0,
    val release: Int = 0,
    val catalogVersion: Int = 0,
    val installedToken: String = "",
    val checking: Boolean = false,
    val available: LibraryOffer? = null,
    val confirmation: String? = null,
    val upToDate: Boolean = false
) {
    /**
     * Null while total is not positive, else clamped: 150 of 600 gives 0.25, 700 of 600 gives 1.
     */
    val fraction: Float?
        get() = if (total > 0) (done.toDouble() / total).toFloat().coerceIn(0f, 1f) else null
}
