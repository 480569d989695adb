/*
 * Handles the result of the initial media load for one generation. A failure disconnects and
 * reports the status code; a success marks the load acknowledged, shows the casting message and
 * starts the poll loop. Results from older generations are dropped.
 */
package com.telrania.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.telrania.cast.CastController.acknowledged
import com.telrania.cast.CastController.disconnect
import com.telrania.cast.CastController.poll
import com.telrania.cast.CastController.currentGeneration
import com.telrania.cast.CastController.state

/**
 * Result of the initial load; only a success for the current generation starts polling.
 */
internal class LoadCallback(private val generation: Long) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        if (currentGeneration != generation) return
        if (!result.status.isSuccess) {
            disconnect("Receiver could not load live stage (${result.status.statusCode})")
            return
        }
        // This lets CastCallback treat foreign media on the receiver as a takeover rather than a
        // leftover.
        acknowledged = true
        state.value = state.value.copy(message = "Casting to ${state.value.device} · TV clock")
        poll(generation)
    }
}
