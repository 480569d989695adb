/*
 * Runs a TLS listener on the local network that lets one paired phone control playback through
 * small JSON requests and a WebSocket state stream. enable builds the socket, advertises it over
 * DNS-SD, starts the watchdog and network callback, then accepts clients onto a four-thread pool
 * where serve and handle dispatch each request. Pairing runs newCode on the TV, then the phone's
 * pair call, then approve, then the phone polling pairResult for a token whose hash is stored.
 * Commands carry strictly increasing sequences, and their acknowledgements are cached in acks so a
 * retry is answered without running again. Most mutable state is guarded by the instance monitor,
 * and registrationGeneration lets stale starts and callbacks drop out after disable.
 */
package com.telrania.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.telrania.domain.Engine
import com.telrania.domain.Song
import com.telrania.domain.objects
import com.telrania.playback.BossRepository
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class TvRemoteServer(private val context: Context, private val repo: BossRepository) {
    /**
     * SupervisorJob keeps one failed child, such as a command coroutine, from cancelling the
     * accept loop or watchdog, and the IO dispatcher suits the blocking accept and store calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = PrivateRemoteStore(context)
    /**
     * Volatile because the accept loop, the watchdog and the network callback read it without
     * holding the lock.
     */
    @Volatile internal var enabled = false
    val state = MutableStateFlow(TvRemoteState())
    private var listener: SSLServerSocket? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var watchdog: Job? = null
    /**
     * Every accepted client is held here until serve finishes, so disable can close all of them.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Last activity time per client in elapsedRealtime milliseconds, set at accept and after each
     * stream frame; SocketWatchdog closes any entry older than 5000 ms.
     */
    internal val progress = ConcurrentHashMap<Socket, Long>()
    private var workers: ThreadPoolExecutor? = null
    /**
     * Incremented by each enable start and each disable; a start or discovery listener keeps the
     * value it saw and gives up once it differs.
     */
    @Volatile private var registrationGeneration = 0L
    /**
     * Random per process; commands and cancels must echo it, so requests built against an earlier
     * process fail with "Stale TV process".
     */
    private val epoch = UUID.randomUUID().toString()
    private var database = ""
    private var code = ""
    private var pending: Pairing? = null
    /**
     * Holds the paired phone's name, token hash and last_sequence, and is persisted by save.
     */
    private var paired = JSONObject()
    /**
     * Highest accepted command sequence; the next command must be exactly one more.
     */
    private var lastSequence = 0L
    /**
     * The two rate limiters use fixed one-second windows: at most 10 commands and 30 other
     * authenticated requests per window.
     */
    private var rateStart = 0L
    private var rateCount = 0
    private var queryRateStart = 0L
    private var queryRateCount = 0
    /**
     * attempts counts pair calls against the current code; cooldown is the elapsedRealtime before
     * which pairing is refused.
     */
    private var attempts = 0
    private var cooldown = 0L
    private var stateStream: Socket? = null
    /**
     * True from accepting a command until its result is stored, so only one command runs at a
     * time.
     */
    private var busy = false
    /**
     * Insertion order makes keys.first() the oldest sequence, which trimming removes first.
     */
    private val acks = LinkedHashMap<Long, Ack>()

    companion object {
        @Volatile private var instance: TvRemoteServer? = null
        // Double-checked singleton; the application context avoids keeping an Activity alive, and
        // attach runs only for the instance that is created.
        fun get(c: Context, repo: BossRepository) = instance ?: synchronized(this) {
            instance ?: TvRemoteServer(c.applicationContext, repo).also { instance = it; it.attach() }
        }
    }

    /**
     * Restores the paired phone and sequence from the store, then re-enables if the remote was
     * left enabled; a read failure leaves defaults and shows a message.
     */
    fun attach() {
        scope.launch {
            try {
                val saved = store.read()
                paired = saved.optJSONObject("paired") ?: JSONObject()
                lastSequence = paired.optLong("last_sequence")
                state.value = state.value.copy(pairedPhone = paired.optString("name"))
                if (saved.optBoolean("enabled")) enable()
            } catch (_: Throwable) {
                state.value = state.value.copy(message = "Cannot read private remote settings")
            }
        }
    }

    /**
     * Read-modify-write keeps other keys in the store; every caller holds the instance lock.
     */
    private fun save() {
        val stored = store.read()
        stored.put("paired", paired).put("enabled", enabled)
        store.write(stored)
    }

    fun enable() {
        scope.launch {
            var generation = 0L
            try {
            // Setting the flag under the lock makes a second concurrent enable return early.
            // Bumping the generation makes callbacks from an older discovery registration, and
            // this start once disabled, ignore themselves.
            synchronized(this@TvRemoteServer) {
                if (enabled) return@launch
                enabled = true
                generation = ++registrationGeneration
            }
            repo.awaitReady()
            // Reuses the stored database id or creates and persists a new one, so the id passed to
            // RemoteProtocol stays the same across restarts.
            database = Engine.settings().optString("remote_database_id").takeIf(String::isNotBlank)
                ?: UUID.randomUUID().toString().also { Engine.call("set", "key" to "remote_database_id", "value" to it) }
            val tls = TvTlsIdentity(context)
            // Port 0 lets the system pick a free port; the backlog is 8.
            val server = tls.context.serverSocketFactory.createServerSocket(0, 8) as SSLServerSocket
            server.enabledProtocols = server.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
            synchronized(this@TvRemoteServer) {
                // disable, and perhaps a newer enable, may have run while the socket was being
                // built, so the new socket is closed instead of published.
                if (generation != registrationGeneration) { server.close(); return@launch }
                listener = server
                // Four threads plus eight queued tasks: a thirteenth concurrent connection is
                // rejected by execute and closed in the accept loop.
                workers = ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(8))
                save()
            }
            // Lists every non-loopback, non-link-local address with the port, one per line; IPv6
            // hosts are bracketed as "[host]:port".
            val addresses = Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { Collections.list(it.inetAddresses).asSequence() }
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                .joinToString("\n") { address ->
                    val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
                    "$host:${server.localPort}"
                }
            // Registered under the lock, so a disable that already ran is not undone and a later one
            // releases them.
            synchronized(this@TvRemoteServer) {
                if (generation != registrationGeneration) return@launch
                // A fresh state replaces any earlier message, such as a previous start failure.
                state.value = TvRemoteState(true, "Waiting for a paired phone", addresses, tls.fingerprint, pairedPhone = paired.optString("name"))
                advertise(server.localPort)
                watchdog = scope.launch { SocketWatchdog(this@TvRemoteServer).run() }
                val cm = context.getSystemService(ConnectivityManager::class.java)!!
                networkCallback = AddressCallback(this@TvRemoteServer, server).also(cm::registerDefaultNetworkCallback)
            }
            // disable closes the listener, so accept throws and the catch sees a changed
            // generation and returns quietly.
            while (enabled && !server.isClosed) {
                val client = server.accept() as SSLSocket
                // A read stalled for five seconds throws, and serve then closes the connection.
                client.soTimeout = 5000
                sockets += client.also { progress[it] = SystemClock.elapsedRealtime() }
                try { workers!!.execute { serve(client) } } catch (_: RejectedExecutionException) { sockets -= client; progress -= client; client.close() }
            }
            } catch (_: Exception) {
                // A failure after a deliberate disable, or from a start that a newer enable
                // replaced, is expected, so no error message is shown.
                if (generation != registrationGeneration) return@launch
                // disable resets the state, so the failure message has to be set after it.
                disable()
                state.value = state.value.copy(message = "Phone remote could not start; check network")
            }
        }
    }

    /**
     * Always called under the lock; the listener keeps the generation so failures from an older
     * registration are ignored.
     */
    private fun advertise(port: Int) {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        val generation = registrationGeneration
        val listener = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                if (enabled && generation == registrationGeneration) state.value = state.value.copy(message = "Discovery unavailable; use the displayed address")
            }
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
        }
        registration = listener
        nsd.registerService(NsdServiceInfo().apply {
            // The model is cut to 32 characters before being appended.
            serviceName = "TelraNia TV " + Build.MODEL.take(32)
            serviceType = "_telrania._tcp."
            this.port = port
            setAttribute("version", "1")
        }, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Same address list as enable, but only the address field of the state changes.
     */
    internal fun refreshAddress(port: Int) {
        val addresses = Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .joinToString("\n") { address ->
                val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
                "$host:$port"
            }
        state.value = state.value.copy(address = addresses)
    }

    /**
     * enabled is cleared first so the watchdog and stream loops stop, and the generation is bumped
     * before the listener closes so the accept loop treats its exception as expected. shutdownNow
     * interrupts workers, including a stream's sleep. Clearing pending and code forces pairing to
     * restart, and save is wrapped so a store failure cannot stop the reset.
     */
    @Synchronized fun disable() {
        enabled = false; watchdog?.cancel(); watchdog = null
        networkCallback?.let { runCatching { context.getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) } }
        networkCallback = null
        registrationGeneration++
        runCatching { listener?.close() }; listener = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear(); progress.clear()
        workers?.shutdownNow(); workers = null
        registration?.let { runCatching { context.getSystemService(NsdManager::class.java)!!.unregisterService(it) } }
        registration = null; pending = null; code = ""
        runCatching { save() }
        state.value = TvRemoteState(pairedPhone = paired.optString("name"))
    }

    @Synchronized fun newCode() {
        check(enabled)
        check(SystemClock.elapsedRealtime() >= cooldown) { "Wait before pairing again" }
        // Six digits with leading zeros, so 42 becomes "000042"; the code and any request made
        // with it expire after two minutes.
        code = "%06d".format(SecureRandom().nextInt(1000000)); expires = SystemClock.elapsedRealtime() + 120_000
        attempts = 0; pending = null
        state.value = state.value.copy(code = code, expiresAt = expires, pendingPhone = "", message = "Compare fingerprint before entering this code on your phone")
    }

    /**
     * Only the token's hash is stored; the plain token stays on the pending request for pairResult
     * to hand over until it expires. Resetting the sequence and acks lets the new phone start at
     * 1, closing the stream ends the previous phone's updates, and clearing the code ends further
     * pair calls.
     */
    @Synchronized fun approve() {
        val request = pending ?: return
        if (SystemClock.elapsedRealtime() >= request.expires) throw IllegalStateException("Pair request expired")
        request.token = randomToken()
        paired = JSONObject().put("name", request.name).put("token_hash", hash(request.token!!)).put("last_sequence", 0)
        lastSequence = 0; acks.clear(); save(); stateStream?.close(); stateStream = null
        code = ""; state.value = state.value.copy(code = "", pendingPhone = "", pairedPhone = request.name, message = "Phone paired")
    }

    @Synchronized fun reject() { pending = null; state.value = state.value.copy(pendingPhone = "", message = "Pair request rejected") }
    /**
     * Clearing paired makes authorized fail for the old token, and closing the stream ends its
     * loop.
     */
    @Synchronized fun revoke() { paired = JSONObject(); lastSequence = 0; acks.clear(); pending = null; save(); stateStream?.close(); stateStream = null; state.value = state.value.copy(pendingPhone = "", pairedPhone = "", message = "Phone revoked; TV playback continues") }

    /**
     * Deadline of the current code, copied into each Pairing created from it.
     */
    private var expires = 0L
    /**
     * ticket identifies the request when the phone polls; token stays null until approve.
     */
    private data class Pairing(val ticket: String, val name: String, val expires: Long, var token: String? = null)

    /**
     * Requires the server to be enabled and a stored hash, checks the token length is 32 to 128,
     * then compares the token's hash with the stored one.
     */
    @Synchronized
    private fun authorized(token: String) = enabled && token.length in 32..128 && paired.has("token_hash") && equal(hash(token), paired.optString("token_hash"))

    /**
     * Any failure is logged, answered with a generic 400 where the stream still allows it, and the
     * socket always leaves tracking and is closed.
     */
    private fun serve(socket: SSLSocket) {
        try {
            handle(socket)
        } catch (error: Exception) {
            if (error is SSLException) {
                Log.w("TelraNiaRemote", "TLS handshake failed", error)
            } else {
                Log.w("TelraNiaRemote", "Connection rejected: ${error::class.java.simpleName}")
            }
            runCatching { response(socket.outputStream, 400, JSONObject().put("error", "Request rejected; refresh or pair again").toString()) }
        } finally {
            sockets -= socket; progress -= socket
            runCatching { socket.close() }
        }
    }

    /**
     * info, pair and pair/result need no token; everything else needs a bearer token, events
     * becomes a WebSocket, and the rest must be version-1 POSTs within the query rate limit.
     */
    private fun handle(socket: SSLSocket) {
        socket.startHandshake()
        val request = readRequest(socket.inputStream)
        val body = if (request.body.isBlank()) JSONObject() else JSONObject(request.body)
        val path = request.path
        if (path == "/v1/info" && request.method == "GET") {
            response(socket.outputStream, 200, JSONObject().put("version", 1).put("name", "TelraNia TV").put("epoch", epoch).toString()); return
        }
        if (path == "/v1/pair" && request.method == "POST") { response(socket.outputStream, 200, pair(body).toString()); return }
        if (path == "/v1/pair/result" && request.method == "POST") { response(socket.outputStream, 200, pairResult(body).toString()); return }
        // A missing header gives an empty string, which fails the length check.
        val token = (request.headers["authorization"] ?: "").removePrefix("Bearer ")
        if (!authorized(token)) { response(socket.outputStream, 401, JSONObject().put("error", "Pair with this TV first").toString()); return }
        if (path == "/v1/events" && request.method == "GET") { stream(socket, request, token); return }
        // The window restarts once 1000 ms have passed since its start; the 31st request inside it
        // throws and gets a 400.
        synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            if (now - queryRateStart >= 1000) { queryRateStart = now; queryRateCount = 0 }
            if (++queryRateCount > 30) throw IllegalStateException("Request rate limit")
        }
        check(request.method == "POST") { "POST required" }
        check(body.getInt("version") == 1) { "Unsupported protocol" }
        // Queue pages hold up to 100 items: with 250 entries, offset 0 returns 0 to 99 with
        // has_more true, and offset 200 returns 200 to 249 with has_more false. Cancel needs the
        // current epoch and playback session.
        val response = when (path) {
            "/v1/state" -> snapshot()
            "/v1/command" -> command(body)
            "/v1/cancel" -> { check(body.getString("epoch") == epoch && body.getLong("session") == repo.state.value.session); repo.cancelLocalPreparation(); JSONObject().put("cancelling", true) }
            "/v1/search" -> RemoteProtocol.catalog(body, database)
            "/v1/queue" -> { val offset = body.optInt("offset"); check(offset in 0..100_000); val queue = RemoteProtocol.queue(repo, database); val upper = minOf(offset + 100, queue.length()); JSONObject().put("queue", JSONArray((offset until upper).map(queue::getJSONObject))).put("has_more", queue.length() > upper).put("queue_revision", repo.queueRevision()) }
            "/v1/history" -> JSONObject().put("history", JSONArray((Engine.call("history") as JSONArray).objects().map { JSONObject().put("song", RemoteProtocol.song(Song(it.getJSONObject("song")), database)).put("outcome", it.optString("outcome")).put("date", it.optString("date")) }))
            else -> throw IllegalStateException("Unknown endpoint")
        }
        response(socket.outputStream, 200, response.toString())
    }

    /**
     * Pairing is open only outside the cooldown, before the code expires and while a code exists.
     */
    @Synchronized
    private fun pair(body: JSONObject): JSONObject {
        check(SystemClock.elapsedRealtime() >= cooldown && SystemClock.elapsedRealtime() < expires && code.isNotEmpty()) { "Pairing closed" }
        // Counted before the code is checked, so right and wrong tries both count; the sixth call
        // starts a one-minute cooldown and clears the code.
        if (++attempts > 5) { cooldown = SystemClock.elapsedRealtime() + 60_000; code = ""; state.value = state.value.copy(code = "", message = "Too many attempts; wait one minute"); throw IllegalStateException("Pairing rate limit") }
        // An unexpired pending request blocks new ones, while null or expired ones pass; the name
        // loses control characters, is cut to 64 characters and defaults to "Android phone".
        check(equal(body.getString("code"), code)) { "Wrong code" }; check(pending?.run { SystemClock.elapsedRealtime() > expires } != false) { "Another request is waiting" }; val name = body.optString("name", "Android phone").filterNot(Char::isISOControl).take(64); val request = Pairing(randomToken(), name, expires); pending = request
        state.value = state.value.copy(pendingPhone = name, message = "Approve this phone on the TV")
        return JSONObject().put("ticket", request.ticket).put("approved", false)
    }

    /**
     * The phone polls with its ticket: approved stays false until approve sets the token, then
     * every poll before expiry returns the same token.
     */
    @Synchronized
    private fun pairResult(body: JSONObject): JSONObject {
        val request = pending ?: throw IllegalStateException("Pairing unavailable")
        check(SystemClock.elapsedRealtime() < request.expires && equal(body.getString("ticket"), request.ticket)) { "Pairing expired" }
        return JSONObject().put("approved", request.token != null).also { response -> request.token?.let { response.put("token", it) } }
    }

    /**
     * digest hashes the whole request body, so a retry must send identical JSON.
     */
    private data class Ack(val digest: String, val response: JSONObject)

    /**
     * Sends the expected next sequence and the newest acknowledgement, or JSON null when none
     * exist.
     */
    @Synchronized
    private fun snapshot() = RemoteProtocol.snapshot(repo, database, epoch, lastSequence + 1).put("command", acks.values.lastOrNull()?.response ?: JSONObject.NULL)

    @Synchronized
    private fun command(body: JSONObject): JSONObject {
        check(body.getString("epoch") == epoch) { "Stale TV process" }
        val sequence = body.getLong("sequence")
        val id = body.getString("command_id")
        check(id.isNotEmpty() && id.length <= 64)
        val digest = hash(body.toString())
        // A retried sequence gets its stored acknowledgement, provided the body is unchanged
        if (sequence <= lastSequence) {
            // An acknowledgement trimmed past 256 entries can no longer be replayed, so the phone
            // must refresh.
            val ack = acks[sequence]
            if (ack != null) check(equal(ack.digest, digest)) { "Changed retry" }
            return ack?.response ?: throw IllegalStateException("Expired command; refresh state")
        }
        /**
         * The age is measured on this TV's elapsedRealtime clock, so state_time_ms must come from
         * it; 500 ms ahead to 10 s old is accepted.
         */
        val age = SystemClock.elapsedRealtime() - body.getLong("state_time_ms")
        check(age in -500..10_000) { "Stale command; refresh state" }
        /**
         * With lastSequence 7 only sequence 8 is accepted, and only when no command is running.
         */
        check(sequence == lastSequence + 1 && !busy) { "Command order or busy" }
        val now = SystemClock.elapsedRealtime(); if (now - rateStart >= 1000) { rateStart = now; rateCount = 0 }
        check(++rateCount <= 10) { "Command rate limit" }
        val action = body.getString("action")
        check(action in listOf("play", "queue_add", "queue_remove", "queue_move", "next", "pause", "resume", "stop", "seek", "settings", "font")) { "Unsupported action" }
        /**
         * A copy through text, so the added fields do not alter the phone's body.
         */
        val internal = JSONObject(body.toString())
        if (action in listOf("play", "queue_add")) internal.put("id", RemoteProtocol.id(body.getString("song_id"), database))
        if (action in listOf("queue_remove", "queue_move")) internal.put("id", body.getLong("queue_id"))
        /**
         * Joins epoch, sequence and command id, for example "<epoch>/8/<id>".
         */
        internal.put("request_id", "$epoch/$sequence/$id")
        val response = JSONObject().put("command_id", id).put("sequence", sequence).put("pending", true)
        /**
         * The pending acknowledgement and sequence are saved before the command runs, so a retry
         * meanwhile gets the pending answer.
         */
        acks[sequence] = Ack(digest, response)
        lastSequence = sequence; paired.put("last_sequence", sequence); save()
        busy = true
        /**
         * Stop cancels preparation at once instead of waiting for the coroutine.
         */
        if (action == "stop") repo.cancelLocalPreparation()
        /**
         * Runs outside the lock; the final result replaces the pending acknowledgement and clears
         * busy.
         */
        scope.launch {
            val result = (repo.companionCommand(internal) as JSONObject)
            synchronized(this@TvRemoteServer) {
                acks[sequence] = Ack(digest, JSONObject(result.toString()).put("command_id", id).put("sequence", sequence).put("pending", false))
                while (acks.size > 256) acks.remove(acks.keys.first())
                busy = false
            }
        }
        return response
    }

    /**
     * Only one stream exists at a time; a new one closes the previous socket, so that loop's next
     * write fails.
     */
    private fun stream(socket: Socket, request: Request, token: String) {
        check(request.headers["upgrade"]?.lowercase() == "websocket" && request.headers["sec-websocket-version"] == "13")
        val key = request.headers["sec-websocket-key"] ?: throw IllegalStateException("Missing WebSocket key")
        // The WebSocket key must decode to exactly 16 bytes.
        check(Base64.decode(key, Base64.DEFAULT).size == 16)
        synchronized(this) { stateStream?.close(); stateStream = socket }
        val output = socket.outputStream
        output.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: " + websocketAccept(key) + "\r\n\r\n").toByteArray()
        )
        socket.getOutputStream().flush()
        try {
            // Sends a snapshot frame every 250 ms, at most 256 KiB, and refreshes progress so the
            // watchdog keeps the socket; it stops once the token stops authorizing or the socket
            // closes.
            while (authorized(token) && !socket.isClosed) {
                val bytes = snapshot().toString().toByteArray()
                check(bytes.size <= 256 * 1024)
                sendFrame(socket.getOutputStream(), bytes)
                progress[socket] = SystemClock.elapsedRealtime()
                Thread.sleep(250)
            }
        } finally {
            // Cleared only if still current, so a newer stream that replaced this one is kept.
            synchronized(this) { if (stateStream === socket) stateStream = null }
        }
    }
}
