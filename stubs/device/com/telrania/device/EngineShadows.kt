package com.telrania.device

/*
 * Stand-in for the native karaoke engine (libtelrania_android_engine, com.telrania.domain.Native)
 * and the audio output (libvboss_output, NativeOutput): Robolectric shadows, registered in
 * src/test/resources/robolectric.properties. They keep in memory what the app gives them and
 * synthesize no sound. Every answer is a JSON envelope {"ok": true, "data": ...} or
 * {"ok": false, "error": "..."}.
 *
 * Native.call(input) ops (input {"op": ..., args}):
 *   settings                          -> object of every stored setting
 *   set {key, value}                  store one setting (null removes it); tempo_multiplier steers the clock
 *   set {values: {...}}               store several (null values are skipped)
 *   library_add {folder, songs: [{title, artist, kind, path, lrc, user_added, ...}]}
 *                                     replace the folder's songs; a path keeps its id and code -> {songs}
 *   library_remove {folder}           drop the folder's songs and their queue entries -> {removed}
 *   search {query, filter, offset, field, limit} -> [song]; filter all|user|midi|recorded,
 *                                     field all|title|artist|code (code: prefix), ordered by code
 *   queue                             -> [{queue_id, song}]
 *   queue_add {id}                    -> queue_id;  queue_remove {queue_id};  queue_move {queue_id, delta};
 *   queue_priority {queue_id}         (moves it to the front)
 *   history                           -> [{song, outcome, date}], newest first
 *   history_add {id, outcome}
 *   control {action: start [position_ms] | pause | resume | stop | seek position_ms | status}
 *                                     status -> {status, position_ms, duration_ms, ended}
 * Native.inspect(fd, offset, length, mode) describes a song file from its name ("Artist - Title.ext")
 * and extension -> {title, artist, kind}. Native.prepare(fd, offset, length, input) loads a song:
 * input {kind, soundfont, lrc, settings, ...}; LRC text becomes the `lyrics` object the stage reads
 * ({lines: [{start_ms, end_ms, fragments: [{text, start_ms, end_ms}]}], countdowns: [{anchor_ms, pip_ms}]})
 * -> {duration_ms, lyrics}. Native.cancel(true) makes a running or later prepare fail until cancel(false).
 * The clock advances with SystemClock time x tempo while playing; the song ends at its duration
 * (the last lyric line plus 3 s, at least the file's length at 128 kbit/s).
 * The cast ops (castInit, castFeed, castAsset, castGeneration, castCancel, cast, renderCast) and
 * stageCatalog are plain stubs here; the cast team completes the cast ones.
 */

import android.os.SystemClock
import com.telrania.domain.Native
import com.telrania.domain.NativeOutput
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Native::class)
class ShadowNative {
    companion object {
        private var settings = JSONObject()
        private val songs = LinkedHashMap<Long, JSONObject>()
        private val queue = mutableListOf<Pair<Long, Long>>()
        private val history = mutableListOf<JSONObject>()
        private var nextId = 1L
        private var nextCode = 1
        private var nextQueueId = 1L
        @Volatile private var cancelled = false
        private var loaded: JSONObject? = null
        private var status = "standby"
        private var base = 0.0
        private var since = 0L

        @Resetter @JvmStatic fun reset() = synchronized(this) {
            settings = JSONObject(); songs.clear(); queue.clear(); history.clear()
            nextId = 1; nextCode = 1; nextQueueId = 1; cancelled = false; loaded = null; status = "standby"
        }

        private fun ok(data: Any?) = JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL).toString()
        private fun answer(block: () -> Any?): String = try { ok(block()) } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: e.toString()).toString()
        }

        @Implementation @JvmStatic fun call(input: String): String = synchronized(this) { answer { op(JSONObject(input)) } }

        private fun op(a: JSONObject): Any? = when (a.getString("op")) {
            "settings" -> JSONObject(settings.toString())
            "set" -> {
                a.optJSONObject("values")?.let { v -> v.keys().forEach { k -> if (!v.isNull(k)) put(k, v.get(k)) } }
                if (a.has("key")) if (a.isNull("value")) settings.remove(a.getString("key")) else put(a.getString("key"), a.get("value"))
                null
            }
            "library_add" -> {
                val folder = a.getString("folder")
                val incoming = a.getJSONArray("songs").let { l -> (0 until l.length()).map(l::getJSONObject) }
                val old = songs.values.filter { it.optString("folder") == folder }.associateBy { it.getString("path") }
                songs.values.removeAll { it.optString("folder") == folder && it.getString("path") !in incoming.map { s -> s.getString("path") } }
                for (s in incoming) {
                    val id = old[s.getString("path")]?.getLong("id") ?: nextId++
                    val code = old[s.getString("path")]?.getInt("code") ?: nextCode++
                    songs[id] = JSONObject(s.toString()).put("id", id).put("code", code).put("folder", folder).put("available", true)
                }
                queue.removeAll { it.second !in songs }
                JSONObject().put("songs", incoming.size)
            }
            "library_remove" -> {
                val gone = songs.values.filter { it.optString("folder") == a.getString("folder") }.map { it.getLong("id") }
                gone.forEach(songs::remove)
                queue.removeAll { it.second in gone }
                JSONObject().put("removed", gone.size)
            }
            "search" -> search(a)
            "queue" -> JSONArray(queue.map { (q, id) -> JSONObject().put("queue_id", q).put("song", songs[id]) })
            "queue_add" -> { val id = a.getLong("id"); require(id in songs) { "Unknown song $id" }; queue += nextQueueId to id; nextQueueId++ }
            "queue_remove" -> queue.removeAll { it.first == a.getLong("queue_id") }
            "queue_move" -> {
                val i = entry(a)
                val to = (i + a.getInt("delta")).coerceIn(0, queue.lastIndex)
                queue.add(to, queue.removeAt(i)); null
            }
            "queue_priority" -> { queue.add(0, queue.removeAt(entry(a))); null }
            "history" -> JSONArray(history)
            "history_add" -> {
                val song = requireNotNull(songs[a.getLong("id")]) { "Unknown song" }
                val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
                history.add(0, JSONObject().put("song", song).put("outcome", a.getString("outcome")).put("date", date)); null
            }
            "control" -> control(a)
            else -> error("Unknown op ${a.getString("op")}")
        }

        private fun put(key: String, value: Any) {
            if (key == "tempo_multiplier") { base = position(); since = SystemClock.elapsedRealtime() }
            settings.put(key, value)
        }

        private fun entry(a: JSONObject) = queue.indexOfFirst { it.first == a.getLong("queue_id") }.also { require(it >= 0) { "Not in queue" } }

        private fun search(a: JSONObject): JSONArray {
            val q = a.optString("query").trim().lowercase()
            val field = a.optString("field", "all")
            fun text(s: JSONObject, key: String) = s.optString(key).lowercase().contains(q)
            val rows = songs.values.filter { s ->
                when (a.optString("filter", "all")) {
                    "user" -> s.optBoolean("user_added")
                    "midi" -> s.optString("kind") == "midi"
                    "recorded" -> s.optString("kind") == "audio"
                    else -> true
                }
            }.filter { s ->
                val code = s.getInt("code").toString().startsWith(q)
                q.isEmpty() || when (field) {
                    "title" -> text(s, "title")
                    "artist" -> text(s, "artist")
                    "code" -> code
                    else -> text(s, "title") || text(s, "artist") || code
                }
            }.sortedBy { it.getInt("code") }
            return JSONArray(rows.drop(a.optInt("offset")).take(a.optInt("limit", 100)))
        }

        private fun position(): Double {
            val song = loaded ?: return 0.0
            val now = if (status == "playing") base + (SystemClock.elapsedRealtime() - since) * settings.optDouble("tempo_multiplier", 1.0) else base
            return now.coerceAtMost(song.getDouble("duration_ms"))
        }

        private fun control(a: JSONObject): Any? {
            val song = loaded ?: error("No song prepared")
            fun at(position: Double, next: String) { base = position; since = SystemClock.elapsedRealtime(); status = next }
            when (a.getString("action")) {
                "start" -> at(a.optDouble("position_ms", 0.0), "playing")
                "pause" -> at(position(), "paused")
                "resume" -> at(position(), "playing")
                "seek" -> at(a.getDouble("position_ms").coerceIn(0.0, song.getDouble("duration_ms")), status)
                "stop" -> { at(0.0, "stopped"); loaded = null }
                "status" -> {}
                else -> error("Unknown action")
            }
            val position = position()
            val ended = position >= song.getDouble("duration_ms") && status == "playing"
            return JSONObject().put("status", if (ended) "ended" else status).put("position_ms", position)
                .put("duration_ms", song.getDouble("duration_ms")).put("ended", ended)
        }

        /** The file behind a descriptor, as the kernel names it. */
        private fun file(fd: Int) = File("/proc/self/fd/$fd").toPath().toRealPath().toFile()

        @Implementation @JvmStatic fun inspect(fd: Int, offset: Long, length: Long, mode: String): String = answer {
            val name = file(fd).nameWithoutExtension
            val kind = when (file(fd).extension.lowercase()) {
                "mid", "midi", "kar", "rmi" -> "midi"
                "mp3", "ogg", "oga", "opus", "wav", "flac", "m4a", "aac" -> "audio"
                else -> error("Unsupported file ${file(fd).name}")
            }
            val artist = name.substringBefore(" - ", "").trim()
            JSONObject().put("title", name.substringAfter(" - ").trim()).put("artist", artist).put("kind", kind)
        }

        @Implementation @JvmStatic fun prepare(fd: Int, offset: Long, length: Long, input: String): String = synchronized(this) {
            answer {
                val a = JSONObject(input)
                check(!cancelled) { "Preparation cancelled" }
                val size = file(fd).length()
                val bytes = if (length < 0) size - offset else length
                require(offset >= 0 && offset + bytes <= size) { "Song data is out of range" }
                if (a.getString("kind") == "midi") {
                    require(a.optString("soundfont").let { it.isNotBlank() && File(it).isFile }) { "Choose a SoundFont to play MIDI songs" }
                }
                val lyrics = lyrics(a.optString("lrc").takeUnless { a.isNull("lrc") } ?: "")
                val lines = lyrics.getJSONArray("lines")
                val last = if (lines.length() > 0) lines.getJSONObject(lines.length() - 1).getDouble("start_ms") + 3000 else 0.0
                val duration = maxOf(last, bytes / 16.0)
                status = "prepared"; base = 0.0
                loaded = JSONObject().put("duration_ms", duration)
                JSONObject().put("duration_ms", duration).put("lyrics", lyrics)
            }
        }

        private val stamp = Regex("""[\[<](\d+):(\d+(?:\.\d+)?)[\]>]""")
        private fun ms(m: MatchResult) = m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toDouble() * 1000

        /** LRC text (line stamps [mm:ss.xx], optional word stamps <mm:ss.xx>) as timed lines and countdowns. */
        private fun lyrics(text: String): JSONObject {
            val timed = text.lines().mapNotNull { raw ->
                val head = Regex("""^\[(\d+):(\d+(?:\.\d+)?)]""").find(raw.trim()) ?: return@mapNotNull null
                ms(head) to raw.trim().substring(head.value.length)
            }.sortedBy { it.first }
            val lines = JSONArray()
            val countdowns = JSONArray()
            timed.forEachIndexed { i, (start, body) ->
                val end = timed.getOrNull(i + 1)?.first ?: (start + 3000)
                val marks = stamp.findAll(body).toList()
                val fragments = JSONArray()
                if (marks.isEmpty()) fragments.put(JSONObject().put("text", body.trim()).put("start_ms", start).put("end_ms", end))
                else marks.forEachIndexed { j, m ->
                    val words = body.substring(m.range.last + 1, marks.getOrNull(j + 1)?.range?.first ?: body.length)
                    fragments.put(JSONObject().put("text", words).put("start_ms", ms(m)).put("end_ms", marks.getOrNull(j + 1)?.let(::ms) ?: end))
                }
                lines.put(JSONObject().put("start_ms", start).put("end_ms", end).put("fragments", fragments))
                val gap = start - (timed.getOrNull(i - 1)?.first ?: 0.0)
                if (i == 0 || gap >= 8000) countdowns.put(JSONObject().put("anchor_ms", start).put("pip_ms", JSONArray((4 downTo 1).map { start - it * 1000 })))
            }
            return JSONObject().put("lines", lines).put("countdowns", countdowns)
        }

        @Implementation @JvmStatic fun cancel(value: Boolean) { cancelled = value }

        @Implementation @JvmStatic fun stageCatalog(fd: Int, offset: Long, length: Long, destination: String): String = answer { error("No protected catalog reader on this device") }
        @Implementation @JvmStatic fun castInit(bytes: ByteArray, generation: Long): String = answer { null }
        @Implementation @JvmStatic fun castFeed(key: String, init: ByteArray, fragment: ByteArray, index: Int, expected: Int, generation: Long): String = answer { null }
        @Implementation @JvmStatic fun castAsset(name: String): ByteArray = ByteArray(0)
        @Implementation @JvmStatic fun castGeneration(generation: Long) {}
        @Implementation @JvmStatic fun castCancel(value: Boolean) {}
        @Implementation @JvmStatic fun cast(input: String): String = answer { null }
        @Implementation @JvmStatic fun renderCast(fd: Int, offset: Long, length: Long, input: String, destination: String, generation: Long): String = answer { null }
    }
}

/** The audio output: open/start/stop/close state and metrics; capture yields silence. */
@Implements(NativeOutput::class)
class ShadowNativeOutput {
    companion object {
        private var open = false
        private var started = false
        private var capturing = false

        @Resetter @JvmStatic fun reset() { open = false; started = false; capturing = false }
        @Implementation @JvmStatic fun open(): Int { open = true; return 0 }
        @Implementation @JvmStatic fun start() { check(open) { "Output is not open" }; started = true }
        @Implementation @JvmStatic fun stop() { started = false }
        @Implementation @JvmStatic fun close() { open = false; started = false }
        @Implementation @JvmStatic fun capture(enable: Boolean, muteLocal: Boolean) { capturing = enable }
        @Implementation @JvmStatic fun captureRead(frames: Int): FloatArray = FloatArray(if (capturing) frames * 2 else 0)
        @Implementation @JvmStatic fun metrics(): String = JSONObject().put("open", open).put("started", started)
            .put("latency_ms", if (open) 20.0 else 0.0).put("capture_dropped_frames", 0).toString()
    }
}
