/*
 * Drives a once-a-second status poll bound to one client and generation. During recovery, a
 * successful result marks the status fresh and replays onStatusUpdated on the shared callback, so
 * suspended status handling resumes.
 */
package com.telrania.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.telrania.cast.CastController.callback
import com.telrania.cast.CastController.loaded
import com.telrania.cast.CastController.mainHandler
import com.telrania.cast.CastController.recovering
import com.telrania.cast.CastController.recoveryStatusFresh
import com.telrania.cast.CastController.remote
import com.telrania.cast.CastController.currentGeneration

/**
 * Keeps polling once a second while this generation, loaded state and client remain current; any
 * change ends the loop.
 */
internal class PollCallback(private val generation: Long, private val client: RemoteMediaClient, private val controller: CastController) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        // Comparing against the captured client stops the loop once a different client is
        // installed, even within the same generation.
        if (currentGeneration != generation || !loaded || remote != client) return
        if (recovering && result.status.isSuccess) {
            recoveryStatusFresh = true
            callback?.onStatusUpdated()
        }
        // This reschedules after failed results too, so only the guards above end the loop.
        mainHandler.postDelayed({ controller.poll(generation) }, 1_000L)
    }
}
