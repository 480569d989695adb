/*
 * Serves a live fragmented-MP4 HLS stream over a small HTTP/1.1 server bound to one local address,
 * with every URL under /live/<random token>/. A producer calls initialize once with the init
 * segment and codec string, then calls publish with consecutive segments; these fill a sliding
 * window that asset reads to build playlists on each request. When a provider function is given,
 * asset asks it for every stream.* name and ignores the window. A background accept thread hands
 * each connection to a four-thread pool gated by a four-permit semaphore, with a five-second
 * deadline per connection. serve parses one request, checks the peer, path, method and Range,
 * writes one response and closes the connection.
 */
package com.telrania.cast

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil

/** HLS server under a random token path, with bounded connections and a bounded segment window. */
class LiveAssets(
    private val address: InetAddress,
    private val peer: InetAddress? = null,
    private val provider: ((String) -> ByteArray)? = null,
) : AutoCloseable {
    /**
     * 32 random bytes rendered as 64 lowercase hex characters; serve rejects any path not under
     * this token.
     */
    val token: String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }

    /**
     * Port 0 lets the OS pick a free port, and the backlog is 8; the server listens only on the
     * given address.
     */
    private val server = ServerSocket(0, 8, address)
    private val deadlines = Executors.newSingleThreadScheduledExecutor()
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * This mirrors the pool size, so a fifth concurrent connection is closed at once instead of
     * queueing.
     */
    private val slots = Semaphore(4)
    @Volatile private var closed = false
    /**
     * The only sequence publish accepts next; it starts at 0, so the first segment must be
     * numbered 0.
     */
    private var nextSequence = 0L
    private var initSegment: ByteArray? = null
    private var codecs = ""
    /**
     * Maps sequence to (duration in seconds, bytes); sorted keys make firstKey the oldest and keep
     * the playlist in ascending order.
     */
    private val segments = java.util.TreeMap<Long, Pair<Double, ByteArray>>()
    /**
     * Tracked so that close can abort connections that are still in flight.
     */
    private val sockets = ConcurrentHashMap.newKeySet<java.net.Socket>()
    private var bufferedBytes = 0L
    private val requests = AtomicLong(); private val servedBytes = AtomicLong(); private val failures = AtomicLong()
    private val timeouts = AtomicLong(); private val statuses = ConcurrentHashMap<Int, AtomicLong>()
    val port get() = server.localPort
    /**
     * IPv6 literals are bracketed. In provider mode the URL points at stream.m3u8, because no
     * master playlist is generated there.
     */
    fun url() = "http://${
        if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
    }:$port/live/$token/${if (provider == null) "master.m3u8" else "stream.m3u8"}"

    @Synchronized fun initialize(data: ByteArray, codecs: String) {
        // Can be set only once, and is capped at 64 KiB.
        require(initSegment == null && data.size <= 64 * 1024)
        initSegment = data; this.codecs = codecs
    }

    @Synchronized fun publish(sequence: Long, duration: Double, data: ByteArray) {
        // Sequences must be contiguous, so a duplicate or a gap throws; the duration must be
        // within 0.1 to 6.0 seconds inclusive.
        require(sequence == nextSequence && duration in 0.1..6.0 && data.size <= 2 * 1024 * 1024)
        nextSequence++; segments[sequence] = duration to data; bufferedBytes += data.size
        // Evicts the oldest segments until there are at most 15 and at most 24 MiB; for example,
        // sixteen 2 MiB segments shrink to twelve (exactly 24 MiB).
        while (segments.size > 15 || bufferedBytes > 24 * 1024 * 1024) bufferedBytes -= segments.pollFirstEntry().value.second.size
    }
    init {
        Thread({
            while (!closed) {
                try {
                    val socket = server.accept()
                    sockets += socket
                    // The socket is registered before the permit check, so close can reach it
                    // either way.
                    if (!slots.tryAcquire()) { socket.close(); sockets -= socket; continue }
                    try {
                        pool.execute {
                            // Closing the socket makes a blocked read or write in serve throw, so
                            // a timeout is usually counted as a failure too.
                            val deadline = deadlines.schedule(
                                {
                                    timeouts.incrementAndGet()
                                    runCatching { socket.close() }
                                },
                                5,
                                TimeUnit.SECONDS,
                            )
                            try {
                                serve(socket)
                            } catch (e: Exception) {
                                failures.incrementAndGet()
                            } finally {
                                deadline.cancel(false)
                                socket.close(); sockets -= socket; slots.release()
                            }
                        }
                        // Skips the close() at the bottom of the loop.
                        continue
                    } catch (e: RejectedExecutionException) {
                        // Rethrown to the outer handler, which keeps looping only if the server is
                        // closed.
                        socket.close(); sockets -= socket; slots.release(); throw e
                    }
                } catch (e: IOException) {
                    // accept throws once close has closed the server; the loop condition then ends
                    // the thread.
                    if (closed) continue
                } catch (e: RejectedExecutionException) {
                    if (closed) continue
                }
                // Unexpected failure while still open: shut the whole server down.
                close()
            }
        }, "vboss-cast-http").apply { isDaemon = true; start() }
    }

    fun httpStats() = mapOf("requests" to requests.get(), "served_bytes" to servedBytes.get(), "failures" to failures.get(), "timeouts" to timeouts.get(), "statuses" to statuses.mapKeys{it.key.toString()}.mapValues{it.value.get()})
    /**
     * True once the init segment exists and at least two segments are buffered.
     */
    @Synchronized fun ready() = initSegment != null && segments.size >= 2
    @Synchronized fun stats() = mapOf("segments" to segments.size, "bytes" to bufferedBytes, "next_sequence" to nextSequence)

    /**
     * Runs under the monitor so the playlist and segments come from one consistent window; the
     * provider is also called under this lock.
     */
    @Synchronized private fun asset(name: String): Pair<String, ByteArray>? {
        provider?.let {
            // Only stream.m3u8, stream.init.mp4 and stream.<digits>.m4s are accepted; the provider
            // gets the name with a leading slash, and any exception it throws becomes a 404.
            if (!Regex("""stream\.(m3u8|init\.mp4|[0-9]{1,12}\.m4s)""").matches(name)) return null
            return runCatching { (if (name.endsWith("m3u8")) "application/vnd.apple.mpegurl" else "video/mp4") to it.invoke("/$name") }.getOrNull()
        }
        // This is served even before initialize, in which case the codec string is empty; AAC-LC
        // audio is always declared.
        if (name == "master.m3u8") return "application/vnd.apple.mpegurl" to
            ("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-STREAM-INF:BANDWIDTH=1400000,RESOLUTION=640x360," +
                "CODECS=\"$codecs,mp4a.40.2\"\nstream.m3u8\n").toByteArray()
        if (name == "stream.m3u8" && segments.isNotEmpty()) {
            // The target duration is the ceiling of the longest duration in the window: durations
            // 2.0 and 4.004 give 5.
            val target = ceil(segments.values.maxOf { it.first }).toInt()
            // The media sequence is the oldest retained key; each segment is listed as seg-N.m4s.
            return "application/vnd.apple.mpegurl" to (
                "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:$target\n" +
                    "#EXT-X-MEDIA-SEQUENCE:${segments.firstKey()}\n#EXT-X-INDEPENDENT-SEGMENTS\n" +
                    "#EXT-X-MAP:URI=\"init.mp4\"\n" + segments.entries.joinToString("") { (sequence, value) ->
                        "#EXTINF:${"%.6f".format(Locale.US, value.first)},\nseg-$sequence.m4s\n"
                    }
                ).toByteArray()
        }
        // Returns 404 until initialize has been called.
        if (name == "init.mp4") return (initSegment ?: return null).let { "video/mp4" to it }
        // Evicted or not-yet-published sequences miss the map and give a 404.
        val sequence = Regex("""seg-([0-9]{1,12})\.m4s""").matchEntire(name)?.groupValues?.get(1)?.toLongOrNull()
            ?: return null
        return segments[sequence]?.let { "video/mp4" to it.second }
    }

    private fun serve(socket: java.net.Socket) {
        // Each read may wait 2 s; the 5 s deadline caps the whole exchange.
        socket.soTimeout = 2000
        val input = socket.getInputStream().buffered()
        // Total bytes read for the request line and headers, capped at 8 KiB.
        var consumed = 0
        fun line(): String {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read(); if (b < 0) throw EOFException()
                // Exceeding 8 KiB throws, which is counted as a failure, and no response is sent.
                consumed++; require(consumed <= 8192)
                if (b == 10) return out.toString("US-ASCII")
                if (b != 13) out.write(b)
            }
        }
        // A malformed request line gets no response and is not counted as a request.
        val request = line().split(' '); if (request.size != 3) return
        requests.incrementAndGet()
        val headers = HashMap<String, String>()
        while (true) {
            val header = line()
            if (header.isEmpty()) break
            // Header names are lowercased; a line with no colon, or one at position 0, is ignored,
            // and a duplicate name keeps the last value.
            header.indexOf(':').takeIf { colon -> colon > 0 }?.let { colon -> headers[header.substring(0, colon).lowercase()] = header.substring(colon + 1).trim() }
        }
        val path = request[1]; val prefix = "/live/$token/"
        val allowed = peer == null || socket.inetAddress == peer
        // The checks run in order: peer, then path, then method. Paths containing % or ? are
        // refused, so no decoding or query handling is needed.
        var response = if (!allowed) 403 to (null as Pair<String, ByteArray>?)
            else if (!path.startsWith(prefix) || '%' in path || '?' in path) 404 to null
            else if (request[0] !in listOf("GET", "HEAD", "OPTIONS")) 405 to null
            else if (request[0] == "OPTIONS") 204 to null
            else asset(path.removePrefix(prefix)).let { (if (it == null) 404 else 200) to it }
        var rangeHeader = ""
        var body = response.second?.second ?: ByteArray(0)
        // For a 1000-byte body, "bytes=100-" gives a 206 with 900 bytes and bytes 100-999/1000.
        // "bytes=0-1000", suffix forms like "bytes=-500", and any range on an empty body give a
        // 416.
        if (response.first == 200) headers["range"]?.let { requested ->
            val match = Regex("""bytes=(\d+)-(\d*)""").matchEntire(requested)
            val start = match?.groupValues?.get(1)?.toLongOrNull()
            val end = match?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: body.lastIndex.toLong()
            if (start != null && start <= end && end <= body.lastIndex) {
                response = 206 to response.second; rangeHeader = "Content-Range: bytes $start-$end/${body.size}\r\n"
                body = body.copyOfRange(start.toInt(), end.toInt() + 1)
            } else { response = 416 to response.second; rangeHeader = "Content-Range: bytes */${body.size}\r\n"; body = ByteArray(0) }
        }
        statuses.computeIfAbsent(response.first) { AtomicLong() }.incrementAndGet()
        val out = socket.getOutputStream()
        val mime = response.second?.first ?: "text/plain"
        val head = ("HTTP/1.1 ${response.first} Response\r\n" +
            "Content-Type: $mime\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: no-store\r\n" +
            "Connection: close\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Range\r\n" +
            "Access-Control-Allow-Private-Network: true\r\n" +
            "Accept-Ranges: bytes\r\n" + rangeHeader + "\r\n").toByteArray()
        out.write(head)
        // HEAD gets the same headers, including Content-Length, but no body.
        if (request[0] != "HEAD") { out.write(body); servedBytes.addAndGet(body.size.toLong()) }
        out.flush()
    }

    override fun close() {
        // closed is set first so that the accept loop treats the exceptions that follow as a
        // shutdown.
        if (closed) return; closed = true; runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }; sockets.clear(); pool.shutdownNow(); deadlines.shutdownNow()
        // Done under the monitor so it cannot interleave with publish or asset.
        synchronized(this) { segments.clear(); initSegment = null; bufferedBytes = 0 }
    }
}
