// Stand-in for android.support.v4.media.session.PlaybackStateCompat (androidx.media): handed on to the
// framework's android.media.session.PlaybackState.
package android.support.v4.media.session

import android.media.session.PlaybackState

/**
 * Wraps a framework PlaybackState; unlike the library's, the Builder sets only actions and state.
 */
class PlaybackStateCompat internal constructor(val state: PlaybackState) {
    class Builder {
        private val b = PlaybackState.Builder()
        fun setActions(actions: Long) = apply { b.setActions(actions) }
        fun setState(state: Int, position: Long, playbackSpeed: Float) = apply { b.setState(state, position, playbackSpeed) }
        fun build() = PlaybackStateCompat(b.build())
    }

    companion object {
        const val ACTION_STOP = PlaybackState.ACTION_STOP
        const val ACTION_PAUSE = PlaybackState.ACTION_PAUSE
        const val ACTION_PLAY = PlaybackState.ACTION_PLAY
        const val ACTION_SKIP_TO_NEXT = PlaybackState.ACTION_SKIP_TO_NEXT
        const val ACTION_SEEK_TO = PlaybackState.ACTION_SEEK_TO
        const val STATE_PAUSED = PlaybackState.STATE_PAUSED
        const val STATE_PLAYING = PlaybackState.STATE_PLAYING
    }
}
