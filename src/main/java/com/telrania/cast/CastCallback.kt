/*
 * Handles status and media-error events from the receiver for one cast session. It updates the
 * shared CastController fields (player state, idle reason, receiver clock, paused) and the
 * user-visible message. Each status update first passes guards for a stale generation, a missing
 * client or status, media not yet loaded, and suspended control without a fresh recovery status.
 * Media loaded by another sender ends the session only once the load has been acknowledged. After
 * the status is recorded, acceptRecoveryStatus decides whether the update may forward the
 * position, fire a pending pause and change the message.
 */
package com.telrania.cast

import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.telrania.cast.CastController.acceptRecoveryStatus
import com.telrania.cast.CastController.acknowledged
import com.telrania.cast.CastController.assets
import com.telrania.cast.CastController.cast
import com.telrania.cast.CastController.controlSuspended
import com.telrania.cast.CastController.disconnect
import com.telrania.cast.CastController.lastIdleReason
import com.telrania.cast.CastController.lastReceiverState
import com.telrania.cast.CastController.loaded
import com.telrania.cast.CastController.pauseCommands
import com.telrania.cast.CastController.paused
import com.telrania.cast.CastController.pendingPause
import com.telrania.cast.CastController.ready
import com.telrania.cast.CastController.receiverClock
import com.telrania.cast.CastController.recoveryStatusFresh
import com.telrania.cast.CastController.remote
import com.telrania.cast.CastController.repo
import com.telrania.cast.CastController.currentGeneration
import com.telrania.cast.CastController.state

/**
 * The generation ties this callback to one session; once the generation moves on, every event
 * from a stale client is ignored.
 */
internal class CastCallback(private val generation: Long) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        if (currentGeneration != generation) return
        val client = remote ?: return
        val status = client.mediaStatus ?: return
        // While control is suspended, updates are dropped until a successful poll marks the
        // recovery status fresh.
        if (!loaded || (controlSuspended && !recoveryStatusFresh)) return
        val media = status.mediaInfo?.contentId
        // Some other sender has loaded different media on the receiver.
        if (media != null && media != assets?.url()) {
            // Before LoadCallback sets acknowledged, a mismatch only skips the event, because the
            // receiver may still report the previous media.
            if (acknowledged) disconnect("Another sender replaced TelraNia on the TV")
            return
        }
        lastReceiverState = status.playerState
        lastIdleReason = status.idleReason
        // streamPosition is in milliseconds, so 12500 ms becomes a clock of 12.5 s.
        receiverClock = status.streamPosition.toDouble() / 1000.0
        paused = status.playerState == MediaStatus.PLAYER_STATE_PAUSED
        // The fields above are updated even when this rejects the status; only the forwarding,
        // pause and message steps below are skipped.
        if (!acceptRecoveryStatus(media)) return
        // A failing cast call is swallowed so that status handling continues, and the session
        // falls back to 0 when the repo or its state is missing.
        if (ready) runCatching { cast("position", "session" to (repo?.state?.value?.session ?: 0L), "clock" to receiverClock) }
        pendingPause?.let {
            // pendingPause is a target clock in seconds. With a target of 30.0, the first status
            // reporting 30.2 clears it, counts one pause command and pauses the receiver. Clearing
            // it first keeps later updates from pausing again.
            if (receiverClock >= it) {
                pendingPause = null
                pauseCommands += 1
                client.pause()
            }
        }
        when (status.playerState) {
            MediaStatus.PLAYER_STATE_PAUSED ->
                state.value = state.value.copy(message = "Cast paused · ${state.value.device}")
            MediaStatus.PLAYER_STATE_PLAYING ->
                state.value = state.value.copy(message = "Casting to ${state.value.device} · TV clock")
            MediaStatus.PLAYER_STATE_BUFFERING ->
                state.value = state.value.copy(message = "TV buffering · ${"%.1f".format(receiverClock)} s")
            MediaStatus.PLAYER_STATE_LOADING ->
                state.value = state.value.copy(message = "TV loading live stage…")
            // Idle for any other reason leaves the message unchanged; only an error idle ends the
            // session.
            MediaStatus.PLAYER_STATE_IDLE -> if (status.idleReason == MediaStatus.IDLE_REASON_ERROR)
                disconnect("TV could not load the live stage")
        }
    }

    override fun onMediaError(error: MediaError) {
        // Errors are ignored for stale generations, before loading, or once the cast is no longer
        // active.
        if (currentGeneration == generation && loaded && state.value.active)
            disconnect("TV media error: ${error.type} / ${error.reason} / ${error.detailedErrorCode}")
    }
}
