// Stand-in for android.support.v4.media.session.MediaSessionCompat (androidx.media): handed on to the
// framework's android.media.session.MediaSession.
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession

/**
 * Forwards to a framework MediaSession; unlike the library, it relays only five Callback methods
 * and has no setMetadata.
 */
class MediaSessionCompat(context: Context, tag: String) {
    private val session = MediaSession(context, tag)

    class Token internal constructor(val token: MediaSession.Token)

    abstract class Callback {
        open fun onPlay() {}
        open fun onPause() {}
        open fun onStop() {}
        open fun onSkipToNext() {}
        open fun onSeekTo(pos: Long) {}
    }

    var isActive: Boolean
        get() = session.isActive
        set(value) { session.isActive = value }

    val sessionToken: Token = Token(session.sessionToken)

    fun setCallback(callback: Callback?) {
        session.setCallback(callback?.let {
            object : MediaSession.Callback() {
                override fun onPlay() = it.onPlay()
                override fun onPause() = it.onPause()
                override fun onStop() = it.onStop()
                override fun onSkipToNext() = it.onSkipToNext()
                override fun onSeekTo(pos: Long) = it.onSeekTo(pos)
            }
        })
    }

    fun setPlaybackState(state: PlaybackStateCompat?) = session.setPlaybackState(state?.state)

    fun release() = session.release()
}
