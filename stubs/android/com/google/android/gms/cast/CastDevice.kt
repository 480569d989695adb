// Stand-in for com.google.android.gms.cast.CastDevice (play-services-cast), and for the TV it names:
// one receiver on the local network. Whoever turns the TV on sets CastDevice.nearby, and Cast
// discovery sees it there. Its player works as a TV's does for any sender on the network: on a load
// it fetches the HLS playlist over HTTP (a master playlist's variant first), then the init section,
// then the segments in order, refetching the playlist as a live stream grows. It reports loading,
// buffering, playing (the stream position advances with time over what it has fetched), paused,
// and idle with an error when a fetch fails.
package com.google.android.gms.cast

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min

/**
 * The library's CastDevice only describes a receiver; this one also plays what is loaded on it.
 */
class CastDevice(val friendlyName: String, val inetAddress: InetAddress = InetAddress.getLoopbackAddress()) {
    interface Listener { fun status(); fun error(error: MediaError) }

    val listeners = CopyOnWriteArrayList<Listener>()
    private val main = Handler(Looper.getMainLooper())
    private var media: MediaInfo? = null
    private var state = MediaStatus.PLAYER_STATE_IDLE
    private var idleReason = MediaStatus.IDLE_REASON_NONE
    private var wanted = true
    private var position = 0.0
    private var since = System.nanoTime()
    private var loads = 0
    @Volatile var buffered = 0.0; private set
    @Volatile var fetched = listOf<String>(); private set

    @Synchronized fun status() = media?.let { MediaStatus(it, state, idleReason, (clock() * 1000).toLong()) }

    private fun clock() = if (state == MediaStatus.PLAYER_STATE_PLAYING) min(buffered, position + (System.nanoTime() - since) / 1e9) else position

    @Synchronized private fun set(value: Int, reason: Int = MediaStatus.IDLE_REASON_NONE) {
        position = clock(); since = System.nanoTime()
        if (value == state && reason == idleReason) return
        state = value; idleReason = reason
        main.post { listeners.forEach { it.status() } }
    }

    /** Plays or pauses the loaded media; fails when nothing is loaded. */
    @Synchronized fun command(play: Boolean): Status {
        if (media == null || state == MediaStatus.PLAYER_STATE_IDLE) return Status(2100)
        wanted = play
        if (state != MediaStatus.PLAYER_STATE_LOADING) set(if (!play) MediaStatus.PLAYER_STATE_PAUSED else if (clock() < buffered) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_BUFFERING)
        return Status(0)
    }

    /** Replaces what the TV plays; [done] hears whether the playlist, init and first segment came. */
    fun load(request: MediaLoadRequestData, done: (Status) -> Unit) {
        val info = request.mediaInfo ?: return done(Status(2001))
        val load = synchronized(this) {
            media = info; wanted = request.autoplay; buffered = 0.0; position = 0.0; fetched = emptyList()
            set(MediaStatus.PLAYER_STATE_LOADING); ++loads
        }
        Thread({ play(load, URL(info.contentId), done) }, "cast-receiver").apply { isDaemon = true; start() }
    }

    /** Stops the player, as when the sender stops casting. */
    @Synchronized fun stop() { loads++; media = null; set(MediaStatus.PLAYER_STATE_IDLE) }

    private fun fetch(url: URL): ByteArray = (url.openConnection() as HttpURLConnection).run {
        connectTimeout = 5_000; readTimeout = 5_000
        try { inputStream.use { it.readBytes() }.also { fetched = (fetched + url.path.substringAfterLast('/')).takeLast(50) } } finally { disconnect() }
    }

    private fun play(load: Int, start: URL, done: (Status) -> Unit) {
        var answered = false
        fun current() = synchronized(this) { loads == load }
        try {
            var url = start
            var text = String(fetch(url))
            // Takes the first variant listed, whereas a real receiver chooses among variants by
            // bandwidth.
            Regex("#EXT-X-STREAM-INF[^\n]*\n([^\n]+)").find(text)?.let { url = URL(url, it.groupValues[1].trim()); text = String(fetch(url)) }
            // Playlists without an init section fail here, though receivers also play MPEG-TS
            // segments.
            val map = Regex("#EXT-X-MAP:URI=\"([^\"]+)\"").find(text) ?: error("No init section in ${url.path}")
            fetch(URL(url, map.groupValues[1]))
            var next = -1L
            while (current()) {
                val first = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)").find(text)?.groupValues?.get(1)?.toLong() ?: 0L
                val entries = Regex("#EXTINF:([0-9.]+),[^\n]*\n([^\n]+)").findAll(text).toList()
                // Segments that left the live window are skipped, as a live player does.
                if (next < first) next = first
                val entry = entries.getOrNull((next - first).toInt())
                if (entry != null && synchronized(this) { buffered - clock() } < 6.0) {
                    fetch(URL(url, entry.groupValues[2].trim())); next++
                    synchronized(this) {
                        if (!current()) return
                        position = clock(); since = System.nanoTime()
                        buffered += entry.groupValues[1].toDouble()
                        if (state != MediaStatus.PLAYER_STATE_PAUSED || !answered) set(if (wanted) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED)
                    }
                    if (!answered) { answered = true; done(Status(0)) }
                    continue
                }
                synchronized(this) { if (state == MediaStatus.PLAYER_STATE_PLAYING && clock() >= buffered) set(MediaStatus.PLAYER_STATE_BUFFERING) }
                Thread.sleep(250)
                if (entry == null) text = String(fetch(url))
            }
        } catch (e: Exception) {
            synchronized(this) { if (!current()) return; set(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR) }
            val error = MediaError("ERROR", e.message, null)
            main.post { listeners.forEach { it.error(error) } }
            if (!answered) done(Status(2100))
        }
    }

    companion object {
        private val watchers = CopyOnWriteArrayList<() -> Unit>()

        /** The receiver that is on the local network now, or null while the TV is off. */
        @Volatile var nearby: CastDevice? = null
            set(value) { field = value; watchers.forEach { it() } }

        internal fun watch(watcher: () -> Unit) { watchers += watcher }
    }
}
