// Stand-in for the media types of com.google.android.gms.cast (play-services-cast): MediaInfo,
// MediaLoadRequestData, MediaStatus and MediaError, with the members the app calls.
package com.google.android.gms.cast

class MediaInfo private constructor(val contentId: String, val streamType: Int, val contentType: String?) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED; private var contentType: String? = null
        fun setStreamType(value: Int) = apply { streamType = value }
        fun setContentType(value: String) = apply { contentType = value }
        fun build() = MediaInfo(contentId, streamType, contentType)
    }
    companion object { const val STREAM_TYPE_BUFFERED = 1; const val STREAM_TYPE_LIVE = 2 }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean) {
    class Builder {
        private var mediaInfo: MediaInfo? = null; private var autoplay = true
        fun setMediaInfo(value: MediaInfo) = apply { mediaInfo = value }
        fun setAutoplay(value: Boolean) = apply { autoplay = value }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay)
    }
}

class MediaStatus(val mediaInfo: MediaInfo?, val playerState: Int, val idleReason: Int, val streamPosition: Long) {
    companion object {
        const val PLAYER_STATE_IDLE = 1; const val PLAYER_STATE_PLAYING = 2; const val PLAYER_STATE_PAUSED = 3
        const val PLAYER_STATE_BUFFERING = 4; const val PLAYER_STATE_LOADING = 5
        const val IDLE_REASON_NONE = 0; const val IDLE_REASON_ERROR = 4
    }
}

class MediaError(val type: String, val reason: String?, val detailedErrorCode: Int?)
