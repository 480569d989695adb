package com.telrania.remote

import android.os.SystemClock
import com.telrania.domain.Engine
import com.telrania.domain.Song
import com.telrania.domain.objects
import com.telrania.playback.BossRepository
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON that TvRemoteServer answers the phone with. Songs go out under a song_id that is the
 * engine id encrypted with a key drawn from the TV's private remote database id, so ids stay stable
 * for that database and the engine's own ids never leave the TV.
 */
object RemoteProtocol {
    /** A page of 100 search results: songs, has_more and a catalog_revision naming this page. */
    fun catalog(body: JSONObject, database: String): JSONObject {
        val offset = body.optInt("offset")
        check(offset in 0..1_000_000) { "Bad offset" }
        val rows = Engine.search(body.optString("query").take(128), body.optString("filter", "all"), offset, body.optString("field", "all"), 101).objects()
        val songs = JSONArray(rows.take(100).map { song(Song(it), database) })
        return JSONObject().put("songs", songs).put("has_more", rows.size > 100).put("catalog_revision", hash(database + songs).take(16))
    }

    /** The repository's queue as {queue_id, song} entries. */
    fun queue(repo: BossRepository, database: String) = JSONArray(repo.state.value.queue.map {
        JSONObject().put("queue_id", it.getLong("queue_id")).put("song", song(Song(it.getJSONObject("song")), database))
    })

    fun song(song: Song, database: String): JSONObject = JSONObject().put("song_id", cipher(Cipher.ENCRYPT_MODE, database) { key, check ->
        key.doFinal(ByteBuffer.allocate(16).putLong(song.id).put(check).array()).joinToString("") { "%02x".format(it) }
    }).put("code", song.code).put("title", song.title).put("artist", song.artist).put("available", song.available).put("kind", song.json.optString("kind"))

    /** The engine id behind a song_id that song() gave out for this database. */
    fun id(songId: String, database: String): Long = cipher(Cipher.DECRYPT_MODE, database) { key, check ->
        require(songId.length == 32) { "Unknown song" }
        val block = ByteBuffer.wrap(key.doFinal(songId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        block.long.also { require(ByteArray(8).also(block::get).contentEquals(check)) { "Unknown song" } }
    }

    private fun <T> cipher(mode: Int, database: String, use: (Cipher, ByteArray) -> T): T {
        val digest = MessageDigest.getInstance("SHA-256").digest("remote-song-id:$database".toByteArray(Charsets.UTF_8))
        return use(Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(digest, 0, 16, "AES")) }, digest.copyOfRange(16, 24))
    }

    /**
     * What the phone shows and echoes: version, epoch, next_sequence, session, monotonic_ms (this
     * device's elapsedRealtime, which commands return as state_time_ms) and queue_revision, with the
     * playback, settings and the first 50 queue entries.
     */
    fun snapshot(repo: BossRepository, database: String, epoch: String, nextSequence: Long): JSONObject {
        val state = repo.state.value
        val queue = queue(repo, database)
        return JSONObject().put("version", 1).put("epoch", epoch).put("next_sequence", nextSequence).put("session", state.session)
            .put("monotonic_ms", SystemClock.elapsedRealtime()).put("queue_revision", repo.queueRevision())
            .put("status", state.status).put("message", state.message).put("preparing", state.preparing).put("position", state.position).put("duration", state.duration)
            .put("current", state.current?.let { song(it, database) } ?: JSONObject.NULL).put("settings", state.settings.json())
            .put("queue", JSONArray(queue.objects().take(50))).put("queue_size", queue.length())
    }
}
