/*
 * Holds all app state in one StateFlow that changes only through copy-based updates. Engine calls
 * run on a single-threaded IO dispatcher so they keep their order. Queue edits pass through edit,
 * refusing and change: the engine call runs, lists reloads queue and history, and hint informs any
 * remote output. Playback runs as numbered sessions: begin prepares and starts local or remote
 * output and polls until the song ends, halt stops it and writes history, advance plays the next
 * queue entry, and end clears the session. Folder lists are JSON arrays in SharedPreferences, and
 * scans drain pendingScans under LibraryScanService.
 */
package com.telrania.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.telrania.domain.Engine
import com.telrania.domain.Native
import com.telrania.domain.NativeOutput
import com.telrania.domain.PlaybackSettings
import com.telrania.domain.Song
import com.telrania.domain.objects
import com.telrania.remote.hash
import com.telrania.storage.Document
import com.telrania.storage.LibrarySource
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's core: library, search, queue, history, settings and playback, joined to the engine.
 * Playback is local (Native.prepare + NativeOutput) unless a [RemotePlayback] is attached.
 */
class BossRepository private constructor(val context: Context) {
    /**
     * With SupervisorJob, one failed launch does not cancel the others. Main means launched
     * blocks, and the job and counter fields they touch, run on the main thread except inside
     * withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Engine calls run one at a time in the order they were made, so quick edits keep their order. */
    private val engine = Dispatchers.IO.limitedParallelism(1)
    /**
     * Every change goes through update, and MutableStateFlow.update applies each transform
     * atomically against concurrent updates.
     */
    private val flow = MutableStateFlow(BossState())
    val state: StateFlow<BossState> = flow
    fun update(transform: (BossState) -> BossState) = flow.update(transform)

    private val source = LibrarySource(context)
    private val prefs = context.getSharedPreferences("boss", Context.MODE_PRIVATE)
    /**
     * Chosen by attachRemote and cleared by detachRemote; each session reads it once, when it
     * starts.
     */
    @Volatile var remoteOutput: RemotePlayback? = null
        private set
    /**
     * Set by cancelLocalPreparation and reset by begin; it is checked after prepare returns, so a
     * cancelled preparation never starts output.
     */
    @Volatile var localPreparationCancelled = false
        private set
    /**
     * The current session's prepare-and-poll coroutine; begin and halt cancel it before anything
     * else.
     */
    private var playJob: Job? = null
    private var scanJob: Job? = null
    /**
     * Insertion-ordered and duplicate-free, so folders scan in request order and a folder
     * requested twice is scanned once per drain; every access locks the set.
     */
    private val pendingScans = linkedSetOf<String>()
    /**
     * Incremented by each search; a search writes its results only if no newer search has started.
     */
    private var searchRun = 0

    init {
        scope.launch {
            try {
                withContext(engine) {
                    val settings = Engine.settings()
                    // optString returns "null" for a JSON null, so both that text and a blank
                    // string are stored as no font.
                    update { it.copy(settings = PlaybackSettings.from(settings), font = settings.optString("soundfont").takeIf { f -> f.isNotBlank() && f != "null" }) }
                    lists()
                }
                refreshFonts()
                // root is computed after the fonts refresh, and the message depends on whether any
                // library root exists.
                update { it.copy(ready = true, songFolders = folders("songs"), root = root(), message = if (root() == null) "Library is empty" else "Ready") }
                search("")
            } catch (e: Exception) {
                // Any failure here leaves ready false and shows the error text.
                update { it.copy(message = e.message ?: "Engine unavailable") }
            }
        }
    }

    /**
     * Parses the stored JSON string array of folder URIs, with "[]" when nothing is stored yet.
     */
    private fun folders(kind: String) = JSONArray(prefs.getString(kind, "[]")).let { a -> (0 until a.length()).map(a::getString) }
    private fun saveFolders(kind: String, list: List<String>) { prefs.edit().putString(kind, JSONArray(list).toString()).apply() }

    /** The installed default library, else the first personal songs folder. */
    private fun root() = if (File(ProtectedDefaultSetup.target(context), ".installed-token").isFile) ProtectedDefaultSetup.root(context).toString()
        else folders("songs").firstOrNull()

    /** Blocking: reloads queue and history from the engine. */
    private fun lists() {
        // Must run on the engine dispatcher; queue and history are read together and published in
        // one update.
        val queue = Engine.queue().objects()
        val history = (Engine.call("history") as JSONArray).objects()
        update { it.copy(queue = queue, history = history) }
    }

    fun search(query: String, filter: String = state.value.filter, offset: Int = 0, field: String = state.value.field) {
        val run = ++searchRun
        update { it.copy(query = query, filter = filter, offset = offset, field = field, searching = true) }
        scope.launch {
            // Asks for PAGE + 1 rows to detect another page: with PAGE 100, 101 rows show 100 and
            // set hasMore.
            val rows = runCatching { withContext(engine) { Engine.search(query, filter, offset, field, PAGE + 1).objects().map(::Song) } }
            // A stale result is dropped whole, including its searching flag, because the newer
            // search will clear that flag.
            if (run != searchRun) return@launch
            rows.onSuccess { r -> update { it.copy(songs = r.take(PAGE), hasMore = r.size > PAGE, searching = false) } }
                .onFailure { e -> update { it.copy(searching = false, message = e.message ?: "Search failed") } }
        }
    }

    /** Plays the song with this code when nothing is playing, else queues it. */
    fun pickCode(code: String) {
        scope.launch {
            // Keeps only a row whose code text equals the input exactly, so a search hit with
            // another code is ignored.
            val song = withContext(engine) { Engine.search(code, field = "code", limit = 1).objects().map(::Song) }
                .firstOrNull { it.code.toString() == code }
            when {
                song == null -> update { it.copy(message = "No song with code $code") }
                // With no current song the pick starts playback at once; otherwise it joins the
                // queue.
                state.value.current == null -> begin(song)
                else -> queue(song)
            }
        }
    }

    /**
     * Fire-and-forget: the caller gets no result, and a failure becomes the state message.
     */
    private fun edit(op: String, vararg args: Pair<String, Any?>) {
        scope.launch { refusing("Queue change failed") { change(op, *args) } }
    }

    /** Runs [block]; an engine or output refusal ends as [BossState.message], not as an exception. */
    private suspend fun refusing(fallback: String, block: suspend () -> Unit) =
        try { block() } catch (e: Exception) { update { it.copy(message = e.message ?: fallback) } }

    private suspend fun change(op: String, vararg args: Pair<String, Any?>) {
        // lists runs in the same engine block, so the reloaded queue and history already reflect
        // this call before hint reads them.
        withContext(engine) { Engine.call(op, *args); lists() }
        hint()
    }

    fun queue(song: Song) = edit("queue_add", "id" to song.id)
    fun prioritize(queueId: Long) = edit("queue_priority", "queue_id" to queueId)
    fun move(queueId: Long, delta: Int) = edit("queue_move", "queue_id" to queueId, "delta" to delta)
    fun remove(queueId: Long) = edit("queue_remove", "queue_id" to queueId)

    /** Blocking: queues a selection made from the library at [root]; false if that library changed. */
    fun queueSelected(batch: List<Song>, root: String): Boolean {
        // A selection made against another library root is refused, and nothing is queued.
        if (state.value.root != root) return false
        // Each song is queued by a separate engine call, and the lists are reloaded once at the
        // end.
        batch.forEach { Engine.call("queue_add", "id" to it.id) }
        lists()
        return true
    }

    /**
     * The current song is halted as skipped first, so it gets a history entry before the new
     * session starts.
     */
    fun play(song: Song) { scope.launch { halt("skipped"); begin(song) } }

    /** Ends the current song (as skipped) and plays the next queued one. */
    fun next() { scope.launch { advance("skipped") } }

    private suspend fun advance(outcome: String) {
        halt(outcome)
        val entry = withContext(engine) {
            // The head entry is taken and removed in one engine block, so no other engine call can
            // run between reading and removing it.
            Engine.queue().objects().firstOrNull()?.also { Engine.call("queue_remove", "queue_id" to it.getLong("queue_id")); lists() }
        }
        if (entry != null) begin(Song(entry.getJSONObject("song"))) else end("Queue finished")
    }

    /**
     * Returns the job so companionCommand can wait for pause, resume or stop. Toggle becomes pause
     * while playing or buffering and resume otherwise, so toggling from "paused" resumes.
     */
    fun transport(action: String): Job = scope.launch { refusing("Playback control failed") {
        val s = state.value
        val out = remoteOutput
        val wanted = if (action == "toggle") (if (s.status in listOf("playing", "buffering")) "pause" else "resume") else action
        when {
            // Stop works even with no song or during preparation; pause and resume are ignored in
            // those states.
            wanted == "stop" -> { halt("stopped"); end("Stopped") }
            s.current == null || s.preparing -> Unit
            wanted == "pause" -> {
                // Local pause pauses the engine and stops native output; a remote output pauses by
                // session number.
                if (out != null) out.pause(s.session) else { Engine.control("pause"); NativeOutput.stop() }
                update { it.copy(status = "paused") }
            }
            wanted == "resume" -> {
                // A remote output gets the current position so it resumes from there.
                if (out != null) out.resume(s.session, s.position) else { Engine.control("resume"); NativeOutput.start() }
                update { it.copy(status = "playing") }
            }
        }
    } }

    /** Moves the playback position by [deltaMs], within the song. */
    fun seek(deltaMs: Double) {
        scope.launch { refusing("Seek failed") {
            val s = state.value
            if (s.current == null || s.preparing) return@refusing
            // Clamps into the song: at 5000 ms, a delta of -10000 gives 0. maxOf keeps the upper
            // bound at least 0 while the duration is unknown.
            val to = (s.position + deltaMs).coerceIn(0.0, maxOf(s.duration, 0.0))
            val out = remoteOutput
            // The remote output is told whether playback is paused.
            if (out != null) out.seek(s.session, to, s.status == "paused") else Engine.control("seek", "position_ms" to to)
            // The position is set at once; the next poll tick replaces it with the output's own
            // value.
            update { it.copy(position = to) }
        } }
    }

    fun settings(value: PlaybackSettings) {
        scope.launch {
            // State changes only after the engine call returns, so the settings shown are ones the
            // engine has taken.
            withContext(engine) { Engine.call("set", "values" to value.json()) }
            update { it.copy(settings = value) }
        }
    }

    fun font(uri: String) { scope.launch { applyFont(uri) } }

    /**
     * Attaching does not move the song already playing; the next begin, or applyRemoteSettings,
     * uses the new output.
     */
    fun attachRemote(output: RemotePlayback) { remoteOutput = output }

    /** Takes playback back from [output]: the current song goes on on this device from where it is. */
    fun detachRemote(output: RemotePlayback) {
        // The identity check makes a detach from an output that is no longer attached do nothing.
        if (remoteOutput !== output) return
        remoteOutput = null
        // The current song starts again on this device from the last known position.
        state.value.current?.let { begin(it, state.value.position) }
    }

    /** Prepares the current song again on the remote output with the current settings, from where it is. */
    fun applyRemoteSettings() {
        val s = state.value
        val song = s.current ?: return
        if (remoteOutput == null) return
        begin(song, s.position)
    }

    fun cancelLocalPreparation() {
        // The flag is set first, so begin's check after prepare fails even if the native cancel
        // does not stop preparation at once.
        localPreparationCancelled = true
        runCatching { Native.cancel(true) }
        remoteOutput?.cancelPreparation()
    }

    /** Returns once the engine has been read and the repository is ready; throws if the engine is unavailable. */
    suspend fun awaitReady() {
        // Reading settings first makes an unavailable engine throw here instead of waiting forever
        // for ready.
        withContext(engine) { Engine.settings() }
        state.first { it.ready }
    }

    /** Names the queue's current content and order; any change to the queue gives another revision. */
    fun queueRevision(): String = hash(state.value.queue.joinToString(",") { it.optString("queue_id") }).take(16)

    /**
     * Runs one phone remote command that TvRemoteServer accepted: its action with the engine song id
     * or queue id in `id`. Queue removals and moves need the queue_revision the phone saw. The answer
     * is {ok: true}, or {error} with the text the phone shows.
     */
    suspend fun companionCommand(command: JSONObject): Any = try {
        // optLong gives 0 when no id is sent.
        val id = command.optLong("id")
        val action = command.getString("action")
        // A failed check throws with the message shown, and the catch below turns it into {error}.
        if (action == "queue_remove" || action == "queue_move") check(command.optString("queue_revision") == queueRevision()) { "Queue changed; refresh and try again" }
        when (action) {
            "play" -> play(withContext(engine) { Engine.search("", limit = Int.MAX_VALUE).objects().map(::Song).first { it.id == id } })
            "queue_add" -> change("queue_add", "id" to id)
            "queue_remove" -> change("queue_remove", "queue_id" to id)
            "queue_move" -> change("queue_move", "queue_id" to id, "delta" to command.getInt("delta"))
            "next" -> next()
            "pause", "resume", "stop" -> transport(action).join()
            "seek" -> seek(command.getDouble("delta_ms"))
            "settings" -> settings(PlaybackSettings.from(command.getJSONObject("settings")))
            "font" -> font(command.getString("uri"))
        }
        // play, next, seek, settings and font only launch their work, so ok means accepted, not
        // finished. Pause, resume and stop have already run.
        JSONObject().put("ok", true)
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "Command failed")
    }

    /** Starts a new session for [song]: prepare, start, then follow the engine's clock until the song ends. */
    private fun begin(song: Song, from: Double = 0.0) {
        // Ends the previous session's poll loop before the new session begins.
        playJob?.cancel()
        // The session number goes with every remote start, snapshot, pause, seek and stop, so each
        // call names the session it belongs to.
        val session = state.value.session + 1
        // The service starts only when moving from no session to an active one; end stops it.
        if (!state.value.sessionActive) context.startForegroundService(Intent(context, PlaybackService::class.java))
        localPreparationCancelled = false
        update { it.copy(current = song, session = session, sessionActive = true, preparing = true, status = "preparing", position = from, duration = 0.0, lyrics = null, message = "Preparing ${song.title}…") }
        playJob = scope.launch {
            // The output is captured once, so the whole session stays on it; detachRemote starts a
            // new session instead.
            val out = remoteOutput
            try {
                // Preparation runs on plain IO, not on the engine dispatcher, with a snapshot of
                // the state.
                val prepared = withContext(Dispatchers.IO) { prepare(song, state.value, out) }
                check(!localPreparationCancelled) { "Preparation cancelled" }
                if (out != null) out.start(prepared, session, from, state.value.settings)
                else { NativeOutput.open(); Engine.control("start", "position_ms" to from); NativeOutput.start() }
                update { it.copy(preparing = false, status = "playing", duration = prepared.optDouble("duration_ms", 0.0), lyrics = prepared.optJSONObject("lyrics"), message = "Playing ${song.title}") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Status "error" also stops halt from writing history for this song.
                update { it.copy(preparing = false, status = "error", message = e.message ?: "Cannot play ${song.title}") }
                return@launch
            }
            hint()
            while (true) {
                delay(TICK_MS)
                // A tick with no snapshot is skipped, and polling goes on.
                val snapshot = (if (out != null) out.snapshot(session) else Engine.control("status") as JSONObject) ?: continue
                // Only local output reports metrics here; a remote session keeps the previous
                // value.
                val metrics = if (out == null) NativeOutput.metrics() else state.value.metrics
                // Latency comes from the metrics JSON; unparsable metrics keep the previous
                // latency.
                update { it.copy(status = snapshot.optString("status", it.status), position = snapshot.optDouble("position_ms", it.position), metrics = metrics, outputLatency = runCatching { JSONObject(metrics).getDouble("latency_ms") }.getOrDefault(it.outputLatency)) }
                if (snapshot.optBoolean("ended")) break
            }
            // Launched apart from playJob because advance calls halt, which cancels playJob and
            // would otherwise cancel this very coroutine.
            scope.launch { advance("completed") }
        }
    }

    private fun prepare(song: Song, s: BossState, out: RemotePlayback?): JSONObject {
        // Only MIDI songs get a font: the cached file of the font whose URI matches the selection,
        // or an empty path when none matches.
        val font = if (song.midi) s.fonts.firstOrNull { it.uri.toString() == s.font }?.let { source.cachedFont(it) {}.absolutePath } ?: "" else ""
        val input = songInput(source, song, s, font)
        // Local preparation first calls Native.cancel(false), the counterpart of the cancel(true)
        // in cancelLocalPreparation.
        if (out == null) Native.cancel(false)
        return source.songBytes(song) { fd, offset, length ->
            if (out != null) out.prepare(song, fd, offset, length, input, s.settings)
            else Engine.unwrap(Native.prepare(fd, offset, length, input)) as JSONObject
        }
    }

    /** Stops the current song, if any, and records it in the history with [outcome]. */
    private suspend fun halt(outcome: String) {
        // The poll loop is stopped first, so it cannot write status after the stop.
        playJob?.cancel()
        playJob = null
        val s = state.value
        val song = s.current ?: return
        if (s.preparing) cancelLocalPreparation()
        val out = remoteOutput
        // Output stop failures are ignored, so history and the next song still go ahead.
        runCatching { if (out != null) out.stop(s.session) else { Engine.control("stop"); NativeOutput.stop(); NativeOutput.close() } }
        // History is written only for a song that started: halting during preparation or after an
        // error records nothing.
        if (!s.preparing && s.status != "error") withContext(engine) {
            runCatching { Engine.call("history_add", "id" to song.id, "outcome" to outcome); lists() }
        }
    }

    private fun end(message: String) {
        // Read before the update clears it, so the service is stopped only if a session was
        // active.
        val active = state.value.sessionActive
        update { it.copy(current = null, sessionActive = false, preparing = false, status = "standby", position = 0.0, duration = 0.0, lyrics = null, message = message) }
        if (active) context.stopService(Intent(context, PlaybackService::class.java))
    }

    /** Tells a remote output which song is next, and prefetches it when the output wants that. */
    private suspend fun hint() {
        val out = remoteOutput ?: return
        // The next song is the head of the queue, or null when the queue is empty.
        val next = state.value.queue.firstOrNull()?.optJSONObject("song")?.let(::Song)
        out.queuedSong(next?.id)
        if (next != null && out.wantsPrefetch(next)) withContext(Dispatchers.IO) { prefetchNext(next, state.value, out) }
    }

    fun addSongFolder(uri: Uri, flags: Int) { rememberFolder(uri, flags, "songs"); rescanSongFolder(uri.toString()) }

    fun addFontFolder(uri: Uri, flags: Int) { rememberFolder(uri, flags, "fonts"); refreshPersonalFonts() }

    private fun rememberFolder(uri: Uri, flags: Int, kind: String) {
        // Only the read and write grants in flags are kept; a failure to persist them is ignored.
        runCatching { context.contentResolver.takePersistableUriPermission(uri, flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) }
        val list = folders(kind)
        // A folder already remembered is not added twice.
        if (uri.toString() !in list) saveFolders(kind, list + uri.toString())
        update { it.copy(songFolders = folders("songs"), fontFolders = folders("fonts"), root = root()) }
    }

    /** Queues [folder] for scanning and starts LibraryScanService, which calls [startScan]. */
    fun rescanSongFolder(folder: String) {
        // The folder is added under the lock before the service starts, so startScan finds it.
        synchronized(pendingScans) { pendingScans += folder }
        context.startForegroundService(Intent(context, LibraryScanService::class.java))
    }

    fun removePersonalFolder(folder: String, soundFont: Boolean) {
        val kind = if (soundFont) "fonts" else "songs"
        saveFolders(kind, folders(kind) - folder)
        // Only the read grant is released, and a failure is ignored.
        runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(folder), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        update { it.copy(songFolders = folders("songs"), fontFolders = folders("fonts"), root = root()) }
        scope.launch {
            if (soundFont) refreshFonts() else {
                // The engine drops the folder's songs, then the lists and the current search are
                // refreshed.
                withContext(engine) { Engine.call("library_remove", "folder" to folder); lists() }
                search(state.value.query)
            }
        }
    }

    fun refreshPersonalFonts() { scope.launch { refreshFonts() } }

    /** Lists the default library's and the personal folders' SoundFonts and keeps a valid selection. */
    private suspend fun refreshFonts() {
        val (installed, personal) = withContext(Dispatchers.IO) {
            // A folder that cannot be listed counts as empty; names match .sf2 in any case.
            fun sf2(list: () -> List<Document>) = runCatching(list).getOrDefault(emptyList()).filter { it.name.endsWith(".sf2", true) }
            sf2 { source.files(ProtectedDefaultSetup.root(context), "root/ProtectedDefaultLibrary/sf2") } to
                folders("fonts").flatMap { f -> sf2 { source.files(Uri.parse(f)) } }
        }
        update { it.copy(fonts = installed + personal, fontFolders = folders("fonts"), root = root()) }
        // With no font at all, the current selection is left as it is.
        val fallback = (installed + personal).firstOrNull()?.uri?.toString() ?: return
        val chosen = DefaultFontSelection.choose(state.value.font, installed.map { it.uri.toString() }, personal.map { it.uri.toString() }, fallback)
        // The choice is applied only when it differs from the selected font.
        if (chosen != state.value.font) applyFont(chosen)
    }

    /** Scans the queued song folders (all of them when none is queued), with progress in [BossState.message]. */
    fun startScan() {
        // A scan started with nothing queued covers every remembered song folder.
        synchronized(pendingScans) { if (pendingScans.isEmpty()) pendingScans += folders("songs") }
        // A running scan takes up newly queued folders, because its loop drains the set until it
        // is empty.
        if (scanJob?.isActive == true) return
        scanJob = scope.launch {
            update { it.copy(scanning = true, message = "Starting scan…") }
            try {
                var found = 0
                while (true) {
                    // Folders are taken off one at a time under the lock, so folders added during
                    // the scan are still reached.
                    val folder = synchronized(pendingScans) { pendingScans.firstOrNull()?.also { pendingScans.remove(it) } } ?: break
                    found += withContext(Dispatchers.IO) { scan(folder) }
                }
                withContext(engine) { lists() }
                update { it.copy(scanning = false, root = root(), message = "Scan complete: $found songs") }
                // The current query runs again, so newly scanned songs appear.
                search(state.value.query)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { it.copy(scanning = false, message = "Scan failed: ${e.message}") }
            } finally {
                // Runs on success, failure and cancellation alike, so the scan service always
                // stops.
                context.stopService(Intent(context, LibraryScanService::class.java))
            }
        }
    }

    /** Describes each file of [folder] through the engine and hands the songs to its catalog. */
    private suspend fun scan(folder: String): Int {
        val files = source.files(Uri.parse(folder))
        // A song and its lyrics pair by lowercased URI without extension: "a.mid" and "a.LRC"
        // share one stem.
        fun stem(d: Document) = d.uri.toString().substringBeforeLast('.').lowercase()
        val lyrics = files.filter { it.name.endsWith(".lrc", true) }.associateBy(::stem)
        val candidates = files.filterNot { it.name.endsWith(".lrc", true) }
        val songs = JSONArray()
        candidates.forEachIndexed { i, doc ->
            currentCoroutineContext().ensureActive()
            update { it.copy(message = "Scanning ${i + 1}/${candidates.size}: ${doc.name}") }
            val described = runCatching {
                context.contentResolver.openAssetFileDescriptor(doc.uri, "r")!!.use { d ->
                    Engine.unwrap(Native.inspect(d.parcelFileDescriptor.fd, d.startOffset, d.length, "scan")) as JSONObject
                }
            }.getOrNull() ?: return@forEachIndexed
            // Adds the file URI, the user_added mark and the paired lyrics URI, or JSON null when
            // there is none.
            songs.put(described.put("path", doc.uri.toString()).put("user_added", true)
                .put("lrc", lyrics[stem(doc)]?.uri?.toString() ?: JSONObject.NULL))
        }
        // Checked again so a scan cancelled after the last file hands nothing to the catalog.
        currentCoroutineContext().ensureActive()
        Engine.call("library_add", "folder" to folder, "songs" to songs)
        // The count is of songs described, not of files listed.
        return songs.length()
    }

    fun cancelScan() {
        // Clearing first leaves a running loop nothing more to take.
        synchronized(pendingScans) { pendingScans.clear() }
        scanJob?.cancel()
        update { it.copy(scanning = false, message = "Scan cancelled") }
        context.stopService(Intent(context, LibraryScanService::class.java))
    }

    companion object {
        private const val PAGE = 100
        private const val TICK_MS = 100L
        @Volatile private var instance: BossRepository? = null

        /**
         * One repository per process, bound to the application. A new application (as each
         * Robolectric test makes) gets a new one.
         */
        fun get(context: Context): BossRepository = synchronized(this) {
            val app = context.applicationContext
            // A different application context gets a new repository, and the old one's scope is
            // cancelled.
            instance?.takeIf { it.context === app } ?: BossRepository(app).also { instance?.scope?.cancel(); instance = it }
        }
    }
}
