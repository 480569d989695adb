/*
 * Holds one immutable snapshot of library, font, queue, playback and search state. Every field has
 * a default, so BossState() is the starting snapshot: not ready, status standby, a message saying
 * the library is empty, and no song, queue or search results.
 */
package com.telrania.playback

import com.telrania.domain.PlaybackSettings
import com.telrania.domain.Song
import com.telrania.storage.Document
import org.json.JSONObject

/**
 * As a data class, each update comes from copy() with named fields, which leaves every other field
 * as it was.
 */
data class BossState(
    val songFolders: List<String> = emptyList(),
    val fontFolders: List<String> = emptyList(),
    val ready: Boolean = false,
    val root: String? = null,
    val fonts: List<Document> = emptyList(),
    val font: String? = null,
    val songs: List<Song> = emptyList(),
    val queue: List<JSONObject> = emptyList(),
    val history: List<JSONObject> = emptyList(),
    val current: Song? = null,
    val lyrics: JSONObject? = null,
    val position: Double = 0.0,
    val outputLatency: Double = 0.0,
    val duration: Double = 0.0,
    val session: Long = 0,
    val sessionActive: Boolean = false,
    val status: String = "standby",
    val message: String = "Library is empty",
    val scanning: Boolean = false,
    val preparing: Boolean = false,
    val settings: PlaybackSettings = PlaybackSettings(),
    val metrics: String = "",
    val query: String = "",
    val filter: String = "all",
    val offset: Int = 0,
    val field: String = "all",
    val searching: Boolean = false,
    val hasMore: Boolean = false,
)
