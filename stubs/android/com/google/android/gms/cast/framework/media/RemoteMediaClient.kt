// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient
// (play-services-cast-framework): the sender's media channel to the session's TV. It sends loads,
// play, pause and status requests to the receiver (CastDevice) and hands its status and errors to
// the registered callbacks on the main thread.
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import java.util.concurrent.CopyOnWriteArrayList

class RemoteMediaClient internal constructor(private val device: CastDevice) {
    abstract class Callback {
        open fun onStatusUpdated() {}
        open fun onMediaError(error: MediaError) {}
    }

    interface MediaChannelResult : Result

    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val listener = object : CastDevice.Listener {
        override fun status() = callbacks.forEach { it.onStatusUpdated() }
        override fun error(error: MediaError) = callbacks.forEach { it.onMediaError(error) }
    }.also { device.listeners += it }

    val mediaStatus get() = device.status()

    fun registerCallback(callback: Callback) { callbacks += callback }
    fun unregisterCallback(callback: Callback) { callbacks -= callback }

    fun load(request: MediaLoadRequestData) = PendingResult<MediaChannelResult>().also { pending ->
        device.load(request) { pending.complete(result(it)) }
    }

    /**
     * Play and pause complete at once with the status the TV gives, not after a round trip to the
     * receiver.
     */
    fun play() = answer(device.command(true))
    fun pause() = answer(device.command(false))

    /** Asks the TV for its status; the status reaches the callbacks before the result. */
    fun requestStatus(): PendingResult<MediaChannelResult> { listener.status(); return answer(Status(0)) }

    internal fun close() { device.listeners -= listener }

    private fun answer(status: Status) = PendingResult<MediaChannelResult>().also { it.complete(result(status)) }
    private fun result(value: Status) = object : MediaChannelResult { override val status = value }
}
