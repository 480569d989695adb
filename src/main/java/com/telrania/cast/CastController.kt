/*
 * Connects the phone's playback repository to a Cast receiver through one shared object. Cast SDK
 * listeners registered in attach report device availability and session changes. A started session
 * calls begin, which opens a new generation, resets the per-session flags, serves the stream over
 * the Wi-Fi IPv4 address and runs standby preparation on an IO coroutine. Callbacks, the network
 * callback and the movie producer are created with the generation current at that moment, and poll
 * and the producer's failure handler compare it with currentGeneration, so disconnect makes older
 * work stale just by raising it. Song commands are sent to the native side as JSON through cast,
 * and the UI reads the outcome from state.
 */
package com.telrania.cast

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.telrania.domain.Engine
import com.telrania.domain.Native
import com.telrania.domain.PlaybackSettings
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import com.telrania.playback.RemotePlayback
import java.io.File
import java.net.Inet4Address
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Casting to a TV. [attach] joins the Cast SDK: device availability and sessions go to [state]. A
 * session starts a new generation ([currentGeneration]): the TV stream is served from this phone's
 * Wi-Fi address by [LiveAssets], the standby clip is prepared and loaded on the TV, and the
 * controller becomes the repository's [RemotePlayback]: each song is rendered, encoded and fed to
 * the stream, and the TV's clock drives the song position.
 */
object CastController : RemotePlayback {
    /**
     * Raised by begin and by disconnect and passed to Native.castGeneration each time. A holder of
     * an older value knows its session is gone: if this is 3, begin makes the new session 4, and a
     * later disconnect makes it 5, so anything created with 4 is stale.
     */
    @Volatile var currentGeneration = 0L
    /**
     * Per-session flags. begin and disconnect reset these; load sets loaded, which poll requires
     * before it asks the TV for status.
     */
    @Volatile var remote: RemoteMediaClient? = null
    @Volatile var loaded = false
    @Volatile var acknowledged = false
    @Volatile var ready = false
    @Volatile var paused = false
    /**
     * Set together by suspendControl and cleared together by acceptRecoveryStatus once a fresh
     * status for this stream arrives.
     */
    @Volatile var controlSuspended = false
    @Volatile var recovering = false
    @Volatile var recoveryStatusFresh = false
    @Volatile var assets: LiveAssets? = null
    @Volatile var repo: BossRepository? = null
    /**
     * Reset to 0.0 by begin and reported in diagnostics in seconds with one decimal.
     */
    @Volatile var receiverClock = 0.0
    /**
     * Set by seek to the clock value returned by the native seek when the seek must leave playback
     * paused; begin and disconnect clear it.
     */
    @Volatile var pendingPause: Double? = null
    @Volatile var lastReceiverState = 0
    /**
     * These receiver details and command counters are only reported by diagnostics here; begin and
     * disconnect leave them unchanged.
     */
    @Volatile var lastIdleReason = 0
    @Volatile var pauseCommands = 0
    @Volatile var playCommands = 0
    internal var callback: CastCallback? = null
    /**
     * Each update copies the current value, so fields written elsewhere survive a change to one of
     * them.
     */
    val state = MutableStateFlow(CastState())
    /**
     * Lets the movie producer's failure callback run disconnect on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failed child from cancelling the others; prepareStandby runs
     * here but switches to the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Application context stored by attach; begin does nothing and disconnect skips system cleanup
     * while it is null.
     */
    private var context: Context? = null
    private var session: CastSession? = null
    private var networkCallback: CastNetworkCallback? = null
    private var movie: ProgressiveCastMovie? = null
    /**
     * Repository session currently playing on the TV, 0 for none; snapshot answers only for it and
     * stop sends "stop" only for it.
     */
    private var playingSession = 0L
    /**
     * Keeps repeated attach calls from registering the two Cast listeners more than once.
     */
    private var joined = false

    /**
     * Safe to call again: it refreshes context and repo each time, registers listeners only on the
     * first call, and then pushes the current cast state at once so state is right before any
     * listener fires.
     */
    fun attach(context: Context, repo: BossRepository) {
        // The application context is kept because this object lives as long as the process.
        this.context = context.applicationContext; this.repo = repo
        val cast = CastContext.getSharedInstance(context)
        if (!joined) {
            joined = true
            cast.addCastStateListener(::onCastStateChanged)
            cast.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
        }
        onCastStateChanged(cast.castState)
    }

    private fun idleMessage() = if (state.value.available) "Cast ready" else "Cast unavailable"

    private fun onCastStateChanged(castState: Int) {
        // Only NO_DEVICES_AVAILABLE counts as unavailable; every other Cast state marks a device
        // as available.
        state.value = state.value.copy(available = castState != com.google.android.gms.cast.framework.CastState.NO_DEVICES_AVAILABLE)
        // The idle message is replaced only when no session is active and no status is shown, so a
        // session or error message stays until dismissStatus hides it.
        if (!state.value.active && !state.value.statusVisible) state.value = state.value.copy(message = idleMessage())
    }

    private fun show(message: String) { state.value = state.value.copy(message = message, statusVisible = true) }

    /**
     * Ended and suspended events act only on the session this controller is using; a resumed
     * session starts over only when it differs, so resuming the current one keeps its running
     * stream.
     */
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = show("Connecting to ${session.castDevice?.friendlyName ?: "TV"}…")
        override fun onSessionStarted(session: CastSession, sessionId: String) = begin(session)
        override fun onSessionStartFailed(session: CastSession, error: Int) = show("Cannot start Cast session ($error)")
        override fun onSessionEnding(session: CastSession) {}
        override fun onSessionEnded(session: CastSession, error: Int) { if (session === this@CastController.session) disconnect("Cast session ended ($error); reconnect") }
        override fun onSessionResuming(session: CastSession, sessionId: String) = show("Reconnecting to TV…")
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) { if (session !== this@CastController.session) begin(session) }
        override fun onSessionResumeFailed(session: CastSession, error: Int) = show("Cannot start Cast session ($error)")
        override fun onSessionSuspended(session: CastSession, reason: Int) { if (session === this@CastController.session) suspendControl(reason) }
    }

    /**
     * Without context or repo nothing happens; without a media channel only a message is shown and
     * the generation stays unchanged.
     */
    private fun begin(session: CastSession) {
        val context = context ?: return; val repo = repo ?: return
        val client = session.remoteMediaClient ?: return show("Cannot start Cast session (no media channel)")
        // The generation is raised and handed to native code before any field changes, so work
        // still running from the previous session already counts as stale.
        val generation = ++currentGeneration
        Native.castGeneration(generation)
        this.session = session; remote = client; playingSession = 0
        loaded = false; acknowledged = false; ready = false; paused = false; pendingPause = null; receiverClock = 0.0
        controlSuspended = false; recovering = false; recoveryStatusFresh = false
        // The callback carries this generation so it can tell its own session's events from later
        // ones.
        callback = CastCallback(generation).also(client::registerCallback)
        state.value = state.value.copy(active = true, device = session.castDevice?.friendlyName ?: "TV", message = "Preparing TV standby…", statusVisible = true)
        // Any failure here, including the missing Wi-Fi address below, ends in disconnect, which
        // also ends the Cast session.
        try {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // The stream is served on the Wi-Fi network's IPv4 address, where the TV can reach it.
            val (wifi, address) = connectivity.allNetworks.firstNotNullOfOrNull { n ->
                if (connectivity.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) null
                else connectivity.getLinkProperties(n)?.linkAddresses?.firstNotNullOfOrNull { it.address as? Inet4Address }?.let { n to it }
            } ?: error("no Wi-Fi address")
            // Assets are served from the phone's address, also get the TV's address, and look
            // their content up through Native.castAsset.
            assets = LiveAssets(address, session.castDevice?.inetAddress) { Native.castAsset(it) }
            // Watches Wi-Fi networks for this generation; disconnect unregisters it.
            networkCallback = CastNetworkCallback(wifi, generation, connectivity, address).also {
                connectivity.registerNetworkCallback(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), it)
            }
            ContextCompat.startForegroundService(context, Intent(context, CastStreamService::class.java))
            // The "cast" cache folder made here is the same one prepare writes song files into.
            scope.launch(Dispatchers.IO) { prepareStandby(repo, generation, context, File(context.cacheDir, "cast").apply { mkdirs() }) }
        } catch (e: Exception) {
            disconnect("Cannot start casting: ${e.message}")
        }
    }

    /** Loads the stream on the TV; the load result starts polling the TV's status. */
    fun load() {
        // Does nothing without a client or a stream URL. loaded is set before the request so a
        // poll started by the load result is not ignored.
        val client = remote ?: return; val url = assets?.url() ?: return
        loaded = true
        state.value = state.value.copy(message = "TV loading live stage…")
        // A live HLS stream with autoplay, so the TV starts as soon as it can.
        val media = MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType("application/vnd.apple.mpegurl").build()
        // The callback is given the generation current when the load was sent.
        client.load(MediaLoadRequestData.Builder().setMediaInfo(media).setAutoplay(true).build()).setResultCallback(LoadCallback(currentGeneration))
    }

    /**
     * A poll from an older generation, or before load, is dropped instead of requesting status.
     */
    fun poll(generation: Long) {
        val client = remote ?: return
        if (currentGeneration != generation || !loaded) return
        client.requestStatus().setResultCallback(PollCallback(generation, client, this))
    }

    /** Ends the session and its stream, and gives playback back to the phone. */
    fun disconnect(reason: String = "Cast disconnected") {
        // Raised first so callbacks, the producer and native rendering see their session as stale
        // before its resources are released.
        currentGeneration++
        runCatching { Native.castGeneration(currentGeneration); Native.castCancel(true) }
        movie?.cancel(); movie = null
        remote?.let { client -> callback?.let(client::unregisterCallback) }
        // session is cleared before endCurrentSession below, so the onSessionEnded it triggers
        // fails the listener's identity check and does not call disconnect again.
        remote = null; callback = null; session = null; playingSession = 0
        loaded = false; acknowledged = false; ready = false; pendingPause = null
        controlSuspended = false; recovering = false; recoveryStatusFresh = false
        // Closing the assets stops the phone serving the stream URL the TV was given.
        assets?.close(); assets = null
        state.value = state.value.copy(active = false, message = reason, statusVisible = true)
        context?.let { c ->
            networkCallback?.let { runCatching { c.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
            c.stopService(Intent(c, CastStreamService::class.java))
            // true asks the SDK to stop casting on the receiver as well as leaving the session.
            CastContext.getSharedInstance(c).sessionManager.endCurrentSession(true)
        }
        networkCallback = null
        repo?.detachRemote(this)
    }

    /** Holds commands and statuses back until a poll succeeds again (see [acceptRecoveryStatus]). */
    fun suspendControl(code: Int) {
        // Ignored when no session is connected.
        if (remote == null) return
        controlSuspended = true; recovering = true; recoveryStatusFresh = false
        show("Cast control suspended ($code); reconnecting…")
    }

    /** While recovering, only a fresh status for this app's stream ends the recovery. */
    fun acceptRecoveryStatus(media: String?): Boolean {
        // Outside recovery every status is accepted. During recovery a status with no media, or
        // with media other than this stream's URL, returns false and keeps control suspended.
        if (!recovering) return true
        if (!recoveryStatusFresh || media == null || media != assets?.url()) return false
        recovering = false; controlSuspended = false; recoveryStatusFresh = false
        return true
    }

    /**
     * When no session is active the message also returns to the idle text.
     */
    fun dismissStatus() { state.value = state.value.copy(statusVisible = false, message = if (state.value.active) state.value.message else idleMessage()) }

    /**
     * Builds {"op": op, ...} from the pairs; a Kotlin null becomes JSONObject.NULL so the key
     * stays present, since org.json drops a key put with null. For example cast("stop", "session"
     * to 7) sends {"op":"stop","session":7}.
     */
    fun cast(op: String, vararg args: Pair<String, Any?>): Any? =
        Engine.unwrap(Native.cast(JSONObject().put("op", op).apply { args.forEach { put(it.first, it.second ?: JSONObject.NULL) } }.toString()))

    suspend fun command(action: String) = castCommand(action)

    fun diagnostics(): String = listOf(
        "TelraNia Cast report", "state: ${state.value}",
        "run $currentGeneration, loaded $loaded, acknowledged $acknowledged, ready $ready, paused $paused, suspended $controlSuspended, recovering $recovering",
        "receiver: state $lastReceiverState, idle reason $lastIdleReason, clock ${"%.1f".format(receiverClock)} s",
        "commands: play $playCommands, pause $pauseCommands, pending pause $pendingPause",
        "stream: ${assets?.url() ?: "none"} ${assets?.stats() ?: ""} ${assets?.httpStats() ?: ""}",
        "producer: ${movie?.let { "${it.key} ${it.fragments}/${it.expected}, opened in ${"%.1f".format(it.openingSeconds)} s" } ?: "none"}",
        "service: ${CastStreamService.health()}",
    ).joinToString("\n")

    /**
     * Reads the generation once at entry and throws unless context, repo, a ready standby and a
     * client are all present.
     */
    override fun prepare(song: Song, fd: Int, offset: Long, length: Long, input: String, settings: PlaybackSettings): JSONObject {
        val generation = currentGeneration; val context = checkNotNull(context); val repo = checkNotNull(repo)
        check(ready && remote != null) { "TV standby is not ready" }
        Native.castCancel(false)
        // Song id, generation and nanoTime keep file names apart across sessions and repeated
        // plays of the same song.
        val key = "${song.id}-$generation-${System.nanoTime()}"
        val dir = File(context.cacheDir, "cast").apply { mkdirs() }
        val wav = File(dir, "$key.wav")
        // The song is rendered to a WAV by native code; the returned JSON may carry lyrics for the
        // stage.
        val prepared = Engine.unwrap(Native.renderCast(fd, offset, length, input, wav.path, generation)) as JSONObject
        val model = repo.state.value.copy(current = song, lyrics = prepared.optJSONObject("lyrics"), status = "playing", preparing = false, settings = settings)
        // Only one producer runs at a time; the previous one is cancelled before the new one
        // replaces it.
        movie?.cancel()
        // The producer keeps working only while this generation is current, and a failure
        // disconnects only if the generation has not changed meanwhile.
        val producer = ProgressiveCastMovie(wav, model, File(dir, "$key.mp4"), key, generation, { currentGeneration == generation },
            progress = { state.value = state.value.copy(message = "Preparing song for TV · ${(it * 100).toInt()}%") },
            failure = { error -> mainHandler.post { if (currentGeneration == generation) disconnect("TV song stream failed: ${error.message}") } })
        movie = producer
        // Blocks until the producer has opened, then returns the result with the key that start
        // reads back.
        producer.start(); producer.awaitOpening()
        return prepared.put("key", key)
    }

    override suspend fun start(prepared: JSONObject, session: Long, position: Double, settings: PlaybackSettings) {
        // The key from prepare tells the native side which prepared stream to start.
        cast("start", "key" to prepared.getString("key"), "session" to session, "position_ms" to position, "tempo" to settings.tempo)
        // Recorded after the native start so snapshot and stop begin answering for this session
        // only once it is running.
        playingSession = session
        continueLivePlayback()
    }

    /**
     * Returns null for any other session or when the native call fails. While paused here, a
     * snapshot that has not ended reports "paused" whatever the native side says.
     */
    override fun snapshot(session: Long): JSONObject? = if (session != playingSession) null else
        runCatching { cast("snapshot", "session" to session) as JSONObject }.getOrNull()
            ?.apply { if (paused && !optBoolean("ended")) put("status", "paused") }

    override suspend fun resume(session: Long, position: Double) = continueLivePlayback()

    override suspend fun pause(session: Long) = command("pause")

    /** The TV plays on to the new position; kept paused, it pauses once its clock gets there. */
    override suspend fun seek(session: Long, position: Double, paused: Boolean) {
        // The native seek returns the clock time at which the new position plays; a paused seek
        // keeps that time in pendingPause.
        val clock = (cast("seek", "session" to session, "position_ms" to position) as JSONObject).getDouble("clock")
        if (paused) pendingPause = clock
        continueLivePlayback()
    }

    override suspend fun stop(session: Long) {
        // The producer is cancelled even for another session; the native stop is sent only for the
        // playing one.
        movie?.cancel()
        if (session == playingSession) { playingSession = 0; cast("stop", "session" to session) }
    }

    override fun cancelPreparation() {
        // Native cancel failures are ignored so the producer is still cancelled.
        runCatching { Native.castCancel(true) }
        movie?.cancel()
    }
}
