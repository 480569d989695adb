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
 * stageCatalog is a plain stub here. The cast ops keep the TV's live stream (see the note there):
 * castInit(movie, generation) takes the standby movie -> fragment count; castFeed(key, init, fragment,
 * index, expected, generation) keeps a song's fragments; castAsset(name) serves /stream.m3u8,
 * /stream.init.mp4 and /stream.N.m4s; castGeneration and castCancel set the current generation and
 * the cancel flag; renderCast(fd, offset, length, input, wav, generation) -> {duration_ms, lyrics}
 * and a silent 48 kHz stereo WAV as long as the song at its tempo. cast(input) ops: position
 * {clock}, start {key, session, position_ms, tempo} and seek {session, position_ms} -> {clock},
 * snapshot {session} -> {status, position_ms, ended}, stop {session}.
 */

import android.os.SystemClock
import com.telrania.domain.Native
import com.telrania.domain.NativeOutput
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment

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

        private var device: Any? = null

        /** Each application (each test) starts with a new, empty engine, as after a fresh install. */
        private fun fresh() = synchronized(this) {
            if (device === RuntimeEnvironment.getApplication()) return
            device = RuntimeEnvironment.getApplication()
            settings = JSONObject(); songs.clear(); queue.clear(); history.clear()
            nextId = 1; nextCode = 1; nextQueueId = 1; cancelled = false; loaded = null; status = "standby"
        }

        private fun ok(data: Any?) = JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL).toString()
        private fun answer(block: () -> Any?): String = try { ok(block()) } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: e.toString()).toString()
        }

        @Implementation @JvmStatic fun call(input: String): String = synchronized(this) { fresh(); answer { op(JSONObject(input)) } }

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
            fresh()
            answer {
                check(!cancelled) { "Preparation cancelled" }
                describe(fd, offset, length, JSONObject(input)).also {
                    status = "prepared"; base = 0.0
                    loaded = JSONObject().put("duration_ms", it.getDouble("duration_ms"))
                }
            }
        }

        /** A song's length and lyrics -> {duration_ms, lyrics}. */
        private fun describe(fd: Int, offset: Long, length: Long, a: JSONObject): JSONObject {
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
            return JSONObject().put("duration_ms", duration).put("lyrics", lyrics)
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

        @Implementation @JvmStatic fun cancel(value: Boolean) { fresh(); cancelled = value }

        @Implementation @JvmStatic fun stageCatalog(fd: Int, offset: Long, length: Long, destination: String): String = answer { error("No protected catalog reader on this device") }

        // The TV stream: one live HLS stream of fMP4 segments. castInit keeps the standby movie,
        // whose fragments repeat while no song plays; castFeed keeps a song's fragments under its
        // key; `cast start` (or seek) puts them in the stream after what is already published.
        // Published segments never change; the stream runs at most 4 s past the TV clock that
        // `cast position` reports, and the playlist lists (and the stream keeps) its newest 15 segments.
        private class CastSong(val key: String, val session: Long, val tempo: Double, val base: Double, var next: Int, val start: Double) { var end = start }
        private class Segment(var data: ByteArray?, val seconds: Double, val discontinuity: Boolean)
        private var castRun = 0L
        @Volatile private var castCancelled = false
        private var castInit: ByteArray? = null
        private var timescale = 1.0
        private var standby = listOf<ByteArray>()
        private var standbyNext = 0
        private val feeds = HashMap<String, Array<ByteArray?>>()
        private val stream = ArrayList<Segment>()
        private var streamEnd = 0.0
        private var source = ""
        private var clock = 0.0
        private var song: CastSong? = null

        /** The top-level boxes of MP4 data (after [skip] header bytes) as (type, whole box). */
        private fun boxes(data: ByteArray, skip: Int = 0): List<Pair<String, ByteArray>> {
            val out = mutableListOf<Pair<String, ByteArray>>()
            var at = skip
            while (at < data.size) {
                val size = ByteBuffer.wrap(data, at, 4).int
                require(size >= 8 && at + size <= data.size) { "Broken MP4 box" }
                out += String(data, at + 4, 4, Charsets.US_ASCII) to data.copyOfRange(at, at + size)
                at += size
            }
            return out
        }
        private fun child(box: ByteArray, type: String, skip: Int = 8) = boxes(box, skip).first { it.first == type }.second

        /** The video length of a moof+mdat fragment: the sample durations of track 1's trun. */
        private fun seconds(fragment: ByteArray): Double {
            val traf = boxes(child(fragment, "moof", 0), 8).filter { it.first == "traf" }.map { it.second }
                .first { ByteBuffer.wrap(child(it, "tfhd")).getInt(12) == 1 }
            val trun = ByteBuffer.wrap(child(traf, "trun"))
            val flags = trun.getInt(8) and 0xffffff
            require(flags and 0x100 != 0) { "Fragment without sample durations" }
            var at = 16 + (if (flags and 1 != 0) 4 else 0) + (if (flags and 4 != 0) 4 else 0)
            val step = listOf(0x100, 0x200, 0x400, 0x800).count { flags and it != 0 } * 4
            var total = 0L
            repeat(trun.getInt(12)) { total += trun.getInt(at).toLong() and 0xffffffffL; at += step }
            return total / timescale
        }

        private fun append(data: ByteArray, from: String, restart: Boolean) {
            val length = seconds(data)
            stream += Segment(data, length, restart || from != source)
            stream.getOrNull(stream.size - 16)?.data = null
            source = from; streamEnd += length
        }

        private fun publish() {
            while (streamEnd < clock + 4.0) {
                val s = song
                val list = s?.let { feeds[it.key] }
                if (s != null && list != null && s.next < list.size) {
                    append(list[s.next] ?: return, s.key, false)
                    s.next++; s.end = streamEnd
                } else if (standby.isNotEmpty()) {
                    append(standby[standbyNext % standby.size], "standby", standbyNext % standby.size == 0)
                    standbyNext++
                } else return
            }
        }

        private fun playlist(): String {
            publish()
            check(stream.isNotEmpty()) { "Nothing to stream" }
            val first = maxOf(0, stream.size - 15)
            return "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:${ceil(stream.drop(first).maxOf { it.seconds }).toInt()}\n" +
                "#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:${stream.take(first).count { it.discontinuity }}\n" +
                "#EXT-X-MAP:URI=\"stream.init.mp4\"\n" + (first until stream.size).joinToString("") {
                    (if (it > first && stream[it].discontinuity) "#EXT-X-DISCONTINUITY\n" else "") +
                        "#EXTINF:${"%.3f".format(Locale.US, stream[it].seconds)},\nstream.$it.m4s\n"
                }
        }

        private fun playing(a: JSONObject) = song?.takeIf { it.session == a.getLong("session") } ?: error("No song on the TV")

        private fun castOp(a: JSONObject): Any? = when (a.getString("op")) {
            "position" -> { clock = a.getDouble("clock"); publish(); null }
            "start", "seek" -> {
                val old = if (a.getString("op") == "seek") playing(a) else null
                val key = old?.key ?: a.getString("key")
                val list = feeds[key] ?: error("Song is not prepared for the TV")
                val tempo = old?.tempo ?: a.optDouble("tempo", 1.0)
                val step = seconds(list[0] ?: error("Song is not prepared for the TV")) * 1000 * tempo
                val index = (a.optDouble("position_ms", 0.0) / step).toInt().coerceIn(0, list.size - 1)
                song = CastSong(key, a.getLong("session"), tempo, index * step, index, streamEnd)
                source = ""
                publish()
                JSONObject().put("clock", song!!.start)
            }
            "snapshot" -> {
                val s = playing(a)
                val ended = s.next >= feeds.getValue(s.key).size && clock >= s.end
                JSONObject().put("status", if (ended) "ended" else if (clock < s.start) "buffering" else "playing")
                    .put("position_ms", s.base + (minOf(clock, s.end) - s.start).coerceAtLeast(0.0) * 1000 * s.tempo).put("ended", ended)
            }
            "stop" -> { song?.takeIf { it.session == a.getLong("session") }?.let { feeds.remove(it.key); song = null }; null }
            else -> error("Unknown cast op ${a.getString("op")}")
        }

        @Implementation @JvmStatic fun castInit(bytes: ByteArray, generation: Long): String = synchronized(this) {
            answer {
                val parts = boxes(bytes)
                require(parts.size >= 4 && parts[0].first == "ftyp" && parts[1].first == "moov") { "Not a fragmented MP4" }
                val fragments = parts.drop(2).chunked(2).map {
                    require(it.size == 2 && it[0].first == "moof" && it[1].first == "mdat") { "Not a fragmented MP4" }
                    it[0].second + it[1].second
                }
                timescale = ByteBuffer.wrap(child(child(child(parts[1].second, "trak"), "mdia"), "mdhd")).getInt(20).toDouble()
                castInit = parts[0].second + parts[1].second; standby = fragments; standbyNext = 0; castRun = generation
                feeds.clear(); stream.clear(); streamEnd = 0.0; source = ""; clock = 0.0; song = null
                fragments.size.also { fragments.forEach(::seconds) }
            }
        }
        @Implementation @JvmStatic fun castFeed(key: String, init: ByteArray, fragment: ByteArray, index: Int, expected: Int, generation: Long): String = synchronized(this) {
            answer {
                require(generation == castRun) { "Cast session changed" }
                require(init.contentEquals(castInit)) { "Song stream does not match the TV stream" }
                feeds.getOrPut(key) { arrayOfNulls(expected) }[index] = fragment.also(::seconds)
                publish(); null
            }
        }
        @Implementation @JvmStatic fun castAsset(name: String): ByteArray = synchronized(this) {
            when (name) {
                "/stream.m3u8" -> playlist().toByteArray()
                "/stream.init.mp4" -> castInit ?: error("No TV stream")
                else -> stream[Regex("/stream\\.(\\d+)\\.m4s").matchEntire(name)!!.groupValues[1].toInt()].data ?: error("$name left the stream")
            }
        }
        @Implementation @JvmStatic fun castGeneration(generation: Long) = synchronized(this) { castRun = generation }
        @Implementation @JvmStatic fun castCancel(value: Boolean) { castCancelled = value }
        @Implementation @JvmStatic fun cast(input: String): String = synchronized(this) { answer { castOp(JSONObject(input)) } }

        /** Renders a song for the TV: there is no synthesizer here, so the audio is silence as long as the song at its tempo. */
        @Implementation @JvmStatic fun renderCast(fd: Int, offset: Long, length: Long, input: String, destination: String, generation: Long): String = synchronized(this) {
            answer {
                check(!castCancelled) { "Cast preparation cancelled" }
                require(generation == castRun) { "Cast session changed" }
                val a = JSONObject(input)
                describe(fd, offset, length, a).also {
                    val frames = (it.getDouble("duration_ms") / 1000 / (a.optJSONObject("settings")?.optDouble("tempo_multiplier", 1.0) ?: 1.0) * 48_000).toInt()
                    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + frames * 4)
                        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(48_000).putInt(192_000).putShort(4).putShort(16)
                        .put("data".toByteArray()).putInt(frames * 4)
                    File(destination).outputStream().use { out -> out.write(header.array()); out.write(ByteArray(frames * 4)) }
                }
            }
        }
    }
}

/** The audio output: open/start/stop/close state and metrics; capture yields silence. */
@Implements(NativeOutput::class)
class ShadowNativeOutput {
    companion object {
        private var open = false
        private var started = false
        private var capturing = false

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
