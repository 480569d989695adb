/*
 * Keeps a phone-side remote-control session with a TV: it finds TVs over DNS-SD, pins the TV's TLS
 * certificate fingerprint, pairs to get a bearer token, and then holds an event stream that keeps
 * the shared UI state current. All UI-visible data goes through `state`, changed only by `update`.
 * A `generation` counter ties each background job to the connect, probe or hide call that started
 * it, and a job whose generation has moved on stops or keeps quiet. The expected order is
 * `visible(true)`, then `probe`, `verify` and `pair`, and after that `connect` and commands. When
 * a saved pairing exists, `visible` restores it and goes straight to `connect`.
 */
package com.telrania.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class PhoneRemoteClient(private val context: Context) {
    companion object {
        @Volatile private var instance: PhoneRemoteClient? = null
        /**
         * Double-checked lazy singleton. The instance is built from the application context, so it
         * never holds on to the context the caller passed in.
         */
        fun get(c: Context): PhoneRemoteClient = instance ?: synchronized(this) {
            instance ?: PhoneRemoteClient(c.applicationContext).also { instance = it }
        }
    }
    /**
     * Single source of UI state. Every write goes through `update`, so concurrent coroutines never
     * lose each other's changes.
     */
    val state = MutableStateFlow(PhoneRemoteState())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = PrivateRemoteStore(context)
    /**
     * While false, restoring, discovery-driven reconnects, pairing polls and the event loop all
     * stop.
     */
    @Volatile var visible: Boolean = false
        private set
    /**
     * Set by `disconnect` so that discovery does not reconnect on its own. `connect` clears it
     * again.
     */
    @Volatile var disconnectedByUser = false
    /**
     * The socket of the current event stream. It is kept so that `visible(false)`, `disconnect`
     * and a new `connect` can close it, which makes a blocked read in the stream loop throw.
     */
    private var stream: Socket? = null
    private var streamJob: Job? = null
    private var pairJob: Job? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Bumped by `probe`, `connect`, `disconnect` and `visible(false)`. Jobs compare it with the
     * value they captured, so a stale job cannot overwrite newer state.
     */
    private val generation = AtomicLong()
    /**
     * The persisted pairing, stored under the "tv" key with "address", "fingerprint" and "token".
     */
    private var saved = JSONObject()
    var certificate = ""
    var token = ""
    /**
     * The one command still waiting for a TV acknowledgement, or null. It is read and written
     * under the client's lock.
     */
    private var command: JSONObject? = null
    private var epoch = ""
    /**
     * Next sequence number to put on a command. It is reset whenever the TV reports a new epoch.
     */
    private var sequence = 1L

    /**
     * Locks on `state` so that reading the old value and storing the new one happen as one step.
     */
    private fun update(block: (PhoneRemoteState) -> PhoneRemoteState) = synchronized(state) {
        state.value = block(state.value)
    }

    fun visible(value: Boolean) {
        visible = value
        if (value) {
            // Captured before the read so that a hide or probe during the storage read makes the
            // restore do nothing.
            val restoreGeneration = generation.get()
            scope.launch {
                runCatching {
                    saved = store.read().optJSONObject("tv") ?: JSONObject()
                    // Restores only if a token was stored and the screen is still visible. A
                    // missing "fingerprint" or "address" throws and ends in the failure message.
                    if (saved.has("token") && visible && restoreGeneration == generation.get()) {
                        certificate = saved.getString("fingerprint")
                        token = saved.getString("token")
                        update { s -> s.copy(address = saved.getString("address"), fingerprint = certificate, verified = true) }
                        connect()
                    }
                }.onFailure {
                    update {
                        it.copy(message = "Unable to restore private pairing; choose a TV")
                    }
                }
            }
            discover()
        } else {
            // Hiding stops discovery and invalidates every running job through the generation bump
            // before it cancels them.
            stopDiscovery()
            generation.incrementAndGet()
            stream?.close()
            streamJob?.cancel()
            pairJob?.cancel()
            update { s -> s.copy(pairing = false, connected = false) }
        }
    }

    @Suppress("DEPRECATION")
    fun discover() {
        // Only one discovery listener runs at a time; repeated calls are ignored until
        // `stopDiscovery` clears it.
        if (discovery != null) return
        val nsd = context.getSystemService(NsdManager::class.java)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, error: Int) {
                update { it.copy(message = "Discovery unavailable; enter the address displayed on TV") }
                stopDiscovery()
            }
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // `removeSuffix` drops the trailing dot, so the prefix "_telrania._tcp" matches a
                // reported type either with or without it.
                if (!visible || !info.serviceType.startsWith("_telrania._tcp.".removeSuffix("."))) return
                runCatching {
                    nsd.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(info: NsdServiceInfo, error: Int) {}
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            val host = info.host?.hostAddress ?: return
                            // IPv6 hosts contain ':' and are bracketed, for example "fe80::1" on
                            // port 8443 becomes "[fe80::1]:8443"; `endpoint` strips the brackets
                            // again.
                            val address = if (host.contains(':')) "[$host]:${info.port}" else "$host:${info.port}"
                            // A device found again under the same name replaces its old entry and
                            // moves to the end. The list is capped at the first 16.
                            update { s ->
                                s.copy(devices = (s.devices.filterNot { it.name == info.serviceName } + RemoteDevice(info.serviceName, address)).take(16))
                            }
                            // Auto-switching is considered only for an already paired phone that
                            // is not connected and not user-disconnected, when the resolved
                            // address differs from the current one.
                            if (visible && !disconnectedByUser && token.isNotBlank() && !state.value.connected && address != state.value.address) scope.launch {
                                // Switch to the new address only if the TV still presents the pinned certificate
                                val pinned = certificate
                                runCatching {
                                    exchange(address, pinned, "/v1/info", null)
                                    // Checked again after the network call, because the user may
                                    // have hidden, disconnected, re-paired or reconnected while it
                                    // ran.
                                    if (!visible || disconnectedByUser || pinned != certificate || state.value.connected) return@launch
                                    saved.put("address", address)
                                    persist()
                                    update { it.copy(address = address) }
                                    connect()
                                }
                            }
                        }
                    })
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                update { s -> s.copy(devices = s.devices.filterNot { it.name == info.serviceName }) }
            }
        }
        discovery = listener
        // If starting discovery throws, the listener is dropped so that a later `discover` call
        // can try again.
        runCatching { nsd.discoverServices("_telrania._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                discovery = null
                update { s -> s.copy(message = "Enter the TV address to connect") }
            }
    }

    @Suppress("DEPRECATION")
    private fun stopDiscovery() {
        discovery?.let { runCatching { context.getSystemService(NsdManager::class.java).stopServiceDiscovery(it) } }
        discovery = null
    }

    private fun endpoint(address: String): Pair<String, Int> {
        val uri = URI("https://$address")
        check(uri.userInfo == null && uri.path.isNullOrEmpty() && uri.query == null && uri.fragment == null) { "Check failed." }
        val host = checkNotNull(uri.host) { "Enter TV IP:port" }
        check(uri.port in 1..65535) { "Check failed." }
        return host.removeSurrounding("[", "]") to uri.port
    }

    /**
     * Opens TCP with a 3 s connect timeout and a 5 s read timeout, then layers TLS from
     * `pinnedTls` on it, limited to TLS 1.2 and 1.3. On any failure the raw socket is closed
     * before the error is rethrown.
     */
    private fun socket(address: String, pin: String?, observed: (String) -> Unit = {}): SSLSocket {
        val (host, port) = endpoint(address)
        val tcp = Socket()
        try {
            tcp.connect(InetSocketAddress(host, port), 3_000)
            tcp.soTimeout = 5_000
            val factory = pinnedTls(pin, observed)
            return (factory.socketFactory.createSocket(tcp, host, port, true) as SSLSocket).apply {
                enabledProtocols = supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
                soTimeout = 5_000
                startHandshake()
            }
        } catch (error: Exception) {
            tcp.close()
            throw error
        }
    }

    /**
     * Sends one HTTP/1.1 request with a JSON body over a fresh pinned socket and reads one JSON
     * response. A null body means GET, and the connection closes after the response.
     */
    private fun exchange(address: String, pin: String?, path: String, body: JSONObject?, bearer: String = "", observed: (String) -> Unit = {}): JSONObject {
        socket(address, pin, observed).use { tls ->
            val payload = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            val authorization = if (bearer.isBlank()) "" else "Authorization: Bearer $bearer\r\n"
            val head = "${if (body == null) "GET" else "POST"} $path HTTP/1.1\r\nHost: TelraNia\r\nContent-Type: application/json\r\nContent-Length: ${payload.size}\r\n$authorization" +
                "Connection: close\r\n\r\n"
            tls.getOutputStream().write(head.toByteArray(Charsets.UTF_8))
            tls.getOutputStream().write(payload); tls.getOutputStream().flush()
            val input = tls.getInputStream()
            // The status code is the second space-separated token, for example "HTTP/1.1 200 OK"
            // gives 200.
            val status = readLine(input).split(' ')[1].toInt()
            var length = -1
            var total = 0
            // At most 32 header lines and 8 KiB of headers; body limited to 256 KiB
            repeat(32) {
                val line = readLine(input); total += line.length
                // The running sum of header line lengths has to stay under 8192.
                check(total < 8_192) { "Check failed." }
                if (line.isEmpty()) {
                    // The blank line ends the headers. A response with no Content-Length leaves
                    // the length at -1 and fails here.
                    check(length in 0..(256 * 1024)) { "Check failed." }
                    val text = JSONObject(String(readExact(input, length), Charsets.UTF_8))
                    // The body is parsed before the status is checked, so a non-200 reply turns
                    // into `RemoteRejected` carrying the TV's "error" text.
                    if (status != 200) throw RemoteRejected(status, text.optString("error", "TV rejected connection"))
                    return text
                }
                if (line.substringBefore(':').equals("content-length", true)) length = line.substringAfter(':').trim().toInt()
            }
            // Reached when 32 header lines pass with no blank line.
            throw IllegalStateException("Malformed response")
        }
    }

    /**
     * Starts a fresh trust decision for an address: it invalidates all jobs, drops the token, pin
     * and pending command, and clears the TV data shown.
     */
    fun probe(address: String) {
        generation.incrementAndGet()
        val gen = generation.get()
        stream?.close(); streamJob?.cancel(); pairJob?.cancel(); token = ""; command = null
        certificate = ""
        update { s -> s.copy(address = address.trim(), fingerprint = "", message = "Reading TV fingerprint…", verified = false, connected = false, snapshot = JSONObject(), results = JSONArray(), history = JSONArray(), queuePage = null) }
        scope.launch {
            var observed = ""
            runCatching {
                // No pin is passed here, so the handshake accepts the TV's certificate and reports
                // its fingerprint through `observed`.
                val info = exchange(address.trim(), null, "/v1/info", null, observed = { observed = it })
                // Only protocol version 1 is accepted.
                check(info.getInt("version") == 1) { "Check failed." }
                // The fingerprint is kept only if no newer probe, connect or hide happened
                // meanwhile.
                if (gen == generation.get()) {
                    certificate = observed
                    update { s -> s.copy(fingerprint = observed, message = "Compare the full fingerprint with the TV before confirming") }
                }
            }.onFailure {
                Log.e("TelraNiaRemote", "TV fingerprint probe failed", it)
                if (gen == generation.get()) update {
                    s -> s.copy(message = "Cannot reach TV. Check address, network and Phone remote setting")
                }
            }
        }
    }

    /**
     * Confirms the probed fingerprint as trusted. It throws if no probe has recorded one.
     */
    fun verify() { check(certificate.isNotEmpty()); update { s -> s.copy(verified = true, message = "Fingerprint verified. Enter the TV pairing code") } }

    fun pair(code: String) {
        // Pairing without a verified fingerprint is ignored.
        if (!state.value.verified) return
        pairJob?.cancel()
        val gen = generation.get()
        pairJob = scope.launch {
            try {
                update { it.copy(message = "Requesting TV approval…", pairing = true) }
                // Sends the user-entered code and a device name of up to 64 characters, and gets
                // back a ticket to poll with.
                val ticket = exchange(state.value.address, certificate, "/v1/pair", JSONObject().put("code", code).put("name", Build.MODEL.take(64))).getString("ticket")
                // Poll once a second for up to two minutes while the TV user approves
                repeat(120) {
                    delay(1_000)
                    if (!visible || generation.get() != gen) return@launch
                    val result = exchange(state.value.address, certificate, "/v1/pair/result", JSONObject().put("ticket", ticket))
                    if (result.optBoolean("approved")) {
                        token = result.getString("token")
                        // Overwrites the stored pairing with the current address, pin and new
                        // token.
                        saved = JSONObject().put("address", state.value.address).put("fingerprint", certificate).put("token", token)
                        persist()
                        update { it.copy(pairing = false, message = "Paired with TV") }
                        // `connect` bumps the generation, so this pair job has to return right
                        // away.
                        connect()
                        return@launch
                    }
                    update { it.copy(message = "Approve your phone on the TV") }
                }
                update { it.copy(pairing = false, message = "Pairing expired; generate a new TV code") }
            } catch (error: Exception) {
                // A failure from a superseded or cancelled attempt is silent so it does not
                // overwrite newer messages.
                if (generation.get() == gen && isActive) {
                    update {
                        it.copy(pairing = false, message = "Pairing rejected or expired; check the TV")
                    }
                }
            }
        }
    }

    /**
     * Rewrites only the "tv" entry and keeps the other keys of the stored root object.
     */
    private fun persist() {
        val root = store.read()
        root.put("tv", saved)
        store.write(root)
    }
    /**
     * Every authenticated call sends version 1 and the bearer token to the current address under
     * the current pin. The body object passed in is changed by this.
     */
    private fun request(path: String, body: JSONObject = JSONObject()): JSONObject {
        body.put("version", 1)
        return exchange(state.value.address, certificate, path, body, token)
    }

    /**
     * Does nothing unless visible and paired. It replaces any running stream job with one tied to
     * a new generation.
     */
    fun connect() {
        if (!visible || token.isBlank()) return
        disconnectedByUser = false
        stream?.close(); streamJob?.cancel(); val gen = generation.incrementAndGet()
        streamJob = scope.launch {
            var attempt = 0
            while (visible && generation.get() == gen) {
                try {
                    // A full state snapshot is fetched first, so the UI is current before events
                    // start.
                    accept(request("/v1/state"))
                    socket(state.value.address, certificate).use { tls ->
                        stream = tls; val key = Base64.encodeToString(randomToken().take(16).toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                        tls.getOutputStream().write(("GET /v1/events HTTP/1.1\r\nHost: TelraNia\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: $key\r\nAuthorization: Bearer $token\r\n\r\n").toByteArray(Charsets.UTF_8))
                        // Anything other than a 101 status line means the upgrade was refused.
                        tls.outputStream.flush(); if (!readLine(tls.inputStream).contains(" 101 ")) throw IllegalStateException("Check failed.")
                        var accepted = ""
                        for (i in 0 until 32) {
                            val line = readLine(tls.inputStream); if (line.isEmpty()) break
                            if (line.substringBefore(':').equals("sec-websocket-accept", true)) accepted = line.substringAfter(':').trim()
                        }
                        // The handshake counts only if the server's Sec-WebSocket-Accept equals
                        // the value that `websocketAccept` derives from the key that was sent.
                        if (accepted != websocketAccept(key)) throw IllegalStateException("Check failed.")
                        // A completed upgrade resets the backoff, so the next drop waits 1 s
                        // again.
                        attempt = 0
                        // Each received frame is a full snapshot applied through `accept`. The
                        // loop ends by an exception when the socket closes or the read times out.
                        while (visible && generation.get() == gen) accept(JSONObject(receiveFrame(tls.inputStream)))
                    }
                } catch (error: Exception) {
                    // Errors from a superseded or hidden job are not shown and are not followed by
                    // a delay.
                    if (visible && generation.get() == gen) {
                        update {
                            it.copy(connected = false, message = "TV disconnected; reconnecting…")
                        }
                        // Back off 1s, 2s, 4s, then 8s between attempts
                        delay(1_000L shl minOf(attempt, 3)); attempt++
                    }
                }
            }
        }
    }

    /**
     * Applies a TV snapshot under the client's lock. A new epoch discards the pending command and
     * takes the TV's next sequence. In the same epoch the sequence only grows: local 7 against a
     * snapshot value of 5 stays 7.
     */
    private fun accept(snapshot: JSONObject) = synchronized(this) {
        check(snapshot.getInt("version") == 1)
        val incomingEpoch = snapshot.getString("epoch")
        if (epoch != incomingEpoch) { epoch = incomingEpoch; command = null; sequence = snapshot.getLong("next_sequence") }
        else sequence = maxOf(sequence, snapshot.getLong("next_sequence"))
        // The pending command is done once the TV reports it with the same id and no longer pending
        val ack = snapshot.optJSONObject("command"); val mine = command
        // A pending acknowledgement keeps the command outstanding, so `busy` stays true.
        val acknowledged = mine != null && ack != null && ack.optString("command_id") == mine.optString("command_id") && !ack.optBoolean("pending")
        if (acknowledged) command = null
        // The message goes by priority: the acknowledged error first, then "applying" while a
        // command is pending, otherwise "Connected".
        update { s -> s.copy(connected = true, snapshot = snapshot, busy = command != null, commandError = if (acknowledged && ack!!.has("error")) ack.getString("error") else s.commandError, message = if (acknowledged && ack!!.has("error")) ack.getString("error") else if (command != null) "TV is applying your command…" else "Connected to TelraNia TV") }
    }

    /**
     * Runs on IO and throws if not connected. It returns the first page of matches by code as a
     * list.
     */
    suspend fun codeLookup(query: String): List<JSONObject> = withContext(Dispatchers.IO) {
        check(state.value.connected) { "TV disconnected" }
        val result = request("/v1/search", JSONObject().put("query", query).put("field", "code").put("filter", "all").put("offset", 0))
        result.getJSONArray("songs").let { rows -> List(rows.length()) { rows.getJSONObject(it) } }
    }
    fun search(query: String, filter: String = "all", offset: Int = 0, field: String = "all") {
        scope.launch {
            runCatching {
                // The query is cut to 128 characters, and the last known catalog revision is sent
                // with it.
                val result = request("/v1/search", JSONObject().put("query", query.take(128)).put("filter", filter).put("offset", offset).put("field", field).put("catalog_revision", state.value.catalogRevision))
                update { it.copy(results = result.getJSONArray("songs"), hasMore = result.getBoolean("has_more"), catalogRevision = result.getString("catalog_revision")) }
            }.onFailure { update { it.copy(message = "TV search failed; reconnect and retry") } }
        }
    }
    fun history() { scope.launch { runCatching { val result = request("/v1/history"); update { it.copy(history = result.getJSONArray("history")) } }.onFailure { update { it.copy(message = "TV history unavailable") } } } }
    /**
     * `hasMore` is shared with search, so whichever list loaded last sets it.
     */
    fun queuePage(offset: Int) { scope.launch { runCatching { val result = request("/v1/queue", JSONObject().put("offset", offset)); update { it.copy(queuePage = result.getJSONArray("queue"), hasMore = result.getBoolean("has_more"), queuePageRevision = result.getString("queue_revision")) } }.onFailure { update { it.copy(message = "Queue changed; refresh") } } } }
    fun clearQueuePage() = update { it.copy(queuePage = null) }

    /**
     * Builds and sends a command on a background coroutine. Only one command may be outstanding,
     * and a second one only gets a "wait" message.
     */
    fun command(action: String, values: JSONObject = JSONObject()) {
        scope.launch {
            val mine = runCatching { synchronized(this@PhoneRemoteClient) {
                if (command != null) {
                    update { it.copy(message = "Wait for the current command") }
                    return@launch
                }
                check(state.value.connected) { "Connect to TV first" }
                // The caller's values are copied through their JSON text, so the extra fields are
                // not added to the caller's object.
                JSONObject(values.toString())
                    .put("version", 1).put("action", action).put("epoch", epoch).put("sequence", sequence)
                    .put("command_id", UUID.randomUUID().toString()).put("session", state.value.snapshot.getLong("session"))
                    .put("state_time_ms", state.value.snapshot.getLong("monotonic_ms"))
                    .put("queue_revision", if (values.has("queue_revision")) values.getString("queue_revision") else if (action in listOf("queue_remove", "queue_move") && state.value.queuePage != null) state.value.queuePageRevision else state.value.snapshot.getString("queue_revision"))
                    .also { command = it; update { s -> s.copy(busy = true, commandError = "") } }
            } }.getOrElse { failure ->
                // With no connection or no session in the snapshot the command is refused as a
                // message.
                update { it.copy(message = failure.message ?: "Connect to TV first") }
                // A snapshot without "session", "monotonic_ms" or "queue_revision" also ends here,
                // because `getLong` and `getString` throw.
                return@launch
            }
            send(mine)
        }
    }
    /**
     * A non-pending reply settles the command at once. For example, a reply with sequence 9 raises
     * the local sequence to at least 10. A pending reply leaves the command for a later snapshot
     * to acknowledge in `accept`.
     */
    private fun send(mine: JSONObject) {
        try {
            val result = request("/v1/command", mine)
            if (!result.optBoolean("pending")) synchronized(this) { sequence = maxOf(sequence, result.getLong("sequence") + 1L); if (command?.optString("command_id") == mine.optString("command_id")) { command = null; update { it.copy(busy = false, commandError = result.optString("error"), message = result.optString("error", "Command applied")) } } }
        } catch (error: Exception) {
            // A rejection clears the command and reloads state. Other errors keep the command, so
            // `retry` can send it again with the same id and sequence.
            if (error is RemoteRejected) {
                synchronized(this) { command = null }
                update { it.copy(busy = false, commandError = "Command rejected; refresh TV state before trying again") }
                runCatching { accept(request("/v1/state")) }
            } else {
                update { it.copy(message = "Command acknowledgement missing. Refresh state or retry this command") }
            }
        }
    }
    fun cancelPreparation() {
        scope.launch {
            // The cancel request names the current epoch and session. A snapshot without a session
            // fails before anything is sent.
            runCatching { request("/v1/cancel", JSONObject().put("epoch", epoch).put("session", state.value.snapshot.getLong("session"))) }
                .onFailure { update { it.copy(message = "Cancellation unavailable; use TV Stop") } }
        }
    }
    /**
     * Sends the stored pending command again unchanged. It does nothing if there is none.
     */
    fun retry() { command?.let { scope.launch { send(it) } } }
    fun disconnect() {
        // Marks the disconnect as the user's choice, so discovery will not reconnect until
        // `connect` is called.
        disconnectedByUser = true
        generation.incrementAndGet()
        stream?.close()
        streamJob?.cancel(); pairJob?.cancel(); command = null
        update { s -> s.copy(connected = false, busy = false, pairing = false, message = "Disconnected. TV playback continues") }
    }
    /**
     * Clears the token, pin and stored pairing, and persists an empty "tv" entry. The UI state is
     * reset but keeps the discovered devices.
     */
    fun forget() { disconnect(); token = ""; certificate = ""; saved = JSONObject(); scope.launch { persist() }; update { PhoneRemoteState(message = "TV forgotten", devices = it.devices) } }
}
