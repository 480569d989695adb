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
    // Any failure, including failed checks and missing payload fields, silently skips the
    // prefetch.
    try {
        check(song.available)
        val localSource = LibrarySource(context)
        val fontPath = if (song.midi) {
            // MIDI songs need the selected soundfont; if it is not in the font list, nothing is
            // prefetched.
            val font = state.fonts.firstOrNull { it.uri.toString() == state.font } ?: return
            localSource.cachedFont(font) { }.absolutePath
        } else {
            ""
        }
        check(!localPreparationCancelled) { "Preparation cancelled" }
        val payload = song.json.optJSONObject("payload")
        // Non-user songs are stored inside a packed file, so offsets and lengths come from the
        // payload.
        val encoded = !song.user
        if (payload?.optBoolean("missing_volume") == true) return
        val lyrics = song.json.optString("lrc")
            .takeIf(String::isNotBlank)
            ?.takeUnless { it == "null" }
            ?.let { uri -> runCatching { localSource.readText(Uri.parse(uri)) }.getOrNull() }
        val audioDescriptor = JSONObject()
            .put("kind", if (song.midi) "midi" else "audio")
            .put("packed", !(song.user || !song.midi || payload?.optBoolean("packed", true) == false))
            .put("encoding", payload?.optString("encoding") ?: "utf-8")
            .put("soundfont", fontPath)
            .put("settings", state.settings.json())
            .put("lrc", lyrics ?: JSONObject.NULL)
            .put("extension", song.json.optString("path").substringAfterLast('.', ""))
            .toString()
        val active = output
        // Stops if the remote output changed while preparing, so a stale output never receives the
        // prefetch.
        if (remoteOutput !== active) return
        localSource.songDescriptor(song.json) { descriptor ->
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
                descriptor.declaredLength
            }
            active.prefetch(
                song,
                descriptor.parcelFileDescriptor.fd,
                descriptor.startOffset + offset,
                length,
                audioDescriptor,
                state.settings
            )
        }
    } catch (_: Exception) {
    }
}
