/*
 * Defines remote playback: prepare turns a file-descriptor slice into JSON, start runs it under a
 * session id, and later calls control that session.
 */
package com.telrania.playback

import com.telrania.domain.PlaybackSettings
import com.telrania.domain.Song

import org.json.JSONObject

interface RemotePlayback {
    fun prepare(song: Song, fd: Int, offset: Long, length: Long, input: String, settings: PlaybackSettings): JSONObject
    /**
     * Prefetch, queuedSong and wantsPrefetch default to doing nothing or false, so implementations
     * opt in.
     */
    fun prefetch(song: Song, fd: Int, offset: Long, length: Long, input: String, settings: PlaybackSettings) {}
    suspend fun start(prepared: JSONObject, session: Long, position: Double, settings: PlaybackSettings)
    fun wantsPrefetch(song: Song): Boolean = false
    fun snapshot(session: Long): JSONObject?
    fun queuedSong(id: Long?) {}
    suspend fun resume(session: Long, position: Double)
    suspend fun pause(session: Long)
    suspend fun seek(session: Long, position: Double, paused: Boolean)
    suspend fun stop(session: Long)
    fun cancelPreparation()
}
