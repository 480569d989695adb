/*
 * Issues the Cast play or pause call, counts it in the controller, and suspends until the result
 * callback resumes it.
 */
package com.telrania.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun sendCommand(action: String, client: RemoteMediaClient, generation: Long) = suspendCancellableCoroutine { continuation: CancellableContinuation<Unit> ->
    val pending = if (action == "pause") { ++CastController.pauseCommands; client.pause() } else { ++CastController.playCommands; client.play() }
    pending.setResultCallback(CastCommandResultCallback(continuation, generation, action))
}
