/*
 * Hands the next song to a remote output ahead of playback. prefetchNext finds the SoundFont for
 * MIDI songs, builds a JSON description with songInput and passes an open descriptor with offsets
 * from songBytes to output.prefetch. It reads localPreparationCancelled and remoteOutput from the
 * repository, so it stops when preparation is cancelled or the output has changed. Every
 * exception, including failed checks, is swallowed, and the early returns skip the prefetch
 * silently.
 */
package com.telrania.playback

import android.net.Uri

import com.telrania.domain.Song
import com.telrania.storage.LibrarySource

import org.json.JSONObject

internal suspend fun BossRepository.prefetchNext(
    song: Song,
    state: BossState,
    output: RemotePlayback,
) {
    try {
        check(song.available)
        val localSource = LibrarySource(context)
        val fontPath = if (song.midi) {
            // A MIDI song needs the SoundFont whose uri matches state.font; with no match, nothing
            // is prefetched.
            val font = state.fonts.firstOrNull { it.uri.toString() == state.font } ?: return
            localSource.cachedFont(font) { }.absolutePath
        } else {
            ""
        }
        check(!localPreparationCancelled) { "Preparation cancelled" }
        val payload = song.json.optJSONObject("payload")
        if (payload?.optBoolean("missing_volume") == true) return
        val input = songInput(localSource, song, state, fontPath)
        // This is checked after the input is built, so a remote output replaced meanwhile receives
        // nothing.
        if (remoteOutput !== output) return
        localSource.songBytes(song) { fd, offset, length ->
            output.prefetch(
                song,
                fd,
                offset,
                length,
                input,
                state.settings
            )
        }
    } catch (_: Exception) {
    }
}

/** What the engine needs to read [song]: its kind, packing, encoding, SoundFont, settings and lyrics. */
internal fun songInput(localSource: LibrarySource, song: Song, state: BossState, fontPath: String): String {
    val payload = song.json.optJSONObject("payload")
    val lyrics = song.json.optString("lrc")
        .takeIf(String::isNotBlank)
        ?.takeUnless { it == "null" }
        ?.let { uri -> runCatching { localSource.readText(Uri.parse(uri)) }.getOrNull() }
    return JSONObject()
        .put("kind", if (song.midi) "midi" else "audio")
        .put("packed", !(song.user || !song.midi || payload?.optBoolean("packed", true) == false))
        .put("encoding", payload?.optString("encoding", "utf-8") ?: "utf-8")
        .put("soundfont", fontPath)
        .put("settings", state.settings.json())
        .put("lrc", lyrics ?: JSONObject.NULL)
        .put("extension", song.json.optString("path").substringAfterLast('.', ""))
        .toString()
}

/** Opens [song]'s bytes: user songs whole, packed songs at the payload's offsets. */
internal fun <R> LibrarySource.songBytes(song: Song, block: (fd: Int, offset: Long, length: Long) -> R): R {
    val payload = song.json.optJSONObject("payload")
    val encoded = !song.user
    return songDescriptor(song.json) { descriptor ->
        val offset = if (encoded) {
            payload!!.getLong(
                if (song.midi) "blob_offset" else "mp3_offset"
            )
        } else {
            0L
        }
        val length = if (encoded) {
            payload!!.getLong(
                if (song.midi) "blob_length" else "mp3_length"
            )
        } else {
            descriptor.length
        }
        // Payload offsets are relative to the descriptor's start, so a start of 100 plus an offset
        // of 20 reads from byte 120.
        block(descriptor.parcelFileDescriptor.fd, descriptor.startOffset + offset, length)
    }
}
