package com.telrania.cast

import com.google.android.gms.cast.MediaStatus
import com.telrania.cast.CastController.command
import com.telrania.cast.CastController.controlSuspended
import com.telrania.cast.CastController.remote

/**
 * Resumes only when paused; a receiver already playing gets no command, and a suspended controller
 * sends nothing at all.
 */
internal suspend fun continueLivePlayback() {
    if (controlSuspended) return
    // Throws rather than returning so the caller sees a lost session instead of a silent no-op.
    val client = remote ?: throw IllegalStateException("Cast disconnected")
    val status = client.mediaStatus
    // Without a receiver status yet, fall back to the last known pause state.
    val paused = if (status != null) {
        status.playerState == MediaStatus.PLAYER_STATE_PAUSED
    } else CastController.paused
    if (paused) command("play")
}
