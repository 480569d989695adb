/*
 * Turns the Cast media result into the resumption of a suspended coroutine, ending it with either
 * success or an error.
 */
package com.telrania.cast

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class CastCommandResultCallback(
    private val continuation: CancellableContinuation<Unit>,
    private val generation: Long,
    private val action: String,
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        // A caller that was cancelled or timed out has already moved on, so a late result is
        // dropped.
        if (!continuation.isActive) return
        when {
            // A result that arrives after the session generation changed counts as a disconnect,
            // even if the TV reported success.
            CastController.currentGeneration != generation -> continuation.resumeWithException(IllegalStateException("Cast disconnected"))
            result.status.isSuccess -> continuation.resume(Unit)
            else -> continuation.resumeWithException(IllegalStateException("TV $action failed (${result.status.statusCode})"))
        }
    }
}
