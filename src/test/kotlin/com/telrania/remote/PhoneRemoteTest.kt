/*
 * Runs a TV remote server and a phone client in one Robolectric process, talking over loopback
 * TLS, to check pairing, remote commands and their limits, revocation and the phone screen. start
 * seeds the engine library with two songs, enables the server and reads its port from the shadow
 * NSD registration. pair performs the handshake in the order the server needs: probe for the
 * fingerprint, verify it, issue a code on the TV, send it, then approve on the TV. post skips the
 * client and sends hand-built HTTP requests pinned to the TV fingerprint, so tests can forge
 * sequences, epochs and tokens.
 */
package com.telrania.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.telrania.device.Keystore
import com.telrania.device.Services
import com.telrania.device.screenText
import com.telrania.device.tap
import com.telrania.device.type
import com.telrania.domain.Engine
import com.telrania.playback.BossRepository
import java.time.Duration
import javax.net.ssl.SSLSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A TV (TvRemoteServer, played by this process as a second device) and the phone's client on loopback. */
@RunWith(RobolectricTestRunner::class)
class PhoneRemoteTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * This is the same repository the server is given, so tests see the queue changes the remote
     * makes.
     */
    private val repo by lazy { BossRepository.get(app) }
    private lateinit var tv: TvRemoteServer
    private lateinit var phone: PhoneRemoteClient
    /**
     * Set by start from the NSD registration and stays 0 until then.
     */
    private var port = 0

    /**
     * Fails with the given label if done does not hold within 15 seconds of background work.
     */
    private fun until(what: String, done: () -> Boolean) = assertTrue(what, Services.until(15_000, done))

    @Before fun start() {
        Keystore.install()
        // Adds two songs by the same artist with content paths, so a search can match one and miss
        // the other.
        Engine.call("library_add", "folder" to "content://tv/songs", "songs" to JSONArray(listOf("Blue Moon", "Red Sun").map {
            JSONObject().put("title", it).put("artist", "Ann").put("kind", "midi").put("path", "content://tv/songs/$it.mid")
        }))
        tv = TvRemoteServer(app, repo)
        tv.enable()
        // The TV's address as discovery announces it, reached on loopback.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Rebuilds the service with the name and type the server is expected to register, with the
        // model cut to 32 characters, so the shadow can find the matching registration listener.
        val service = NsdServiceInfo().apply { serviceName = "TelraNia TV " + Build.MODEL.take(32); serviceType = "_telrania._tcp." }
        // Registration happens asynchronously, so the port is read only after a listener exists.
        until("TV on") { nsd.getRegistrationListener(service) != null }
        port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service))!!.port
        phone = PhoneRemoteClient(app)
        phone.visible(true)
    }

    /**
     * Both sides are shut down after each test, so every test starts with its own server and
     * client.
     */
    @After fun stop() { phone.visible(false); tv.disable() }

    private fun pair() {
        phone.probe("127.0.0.1:$port")
        until("fingerprint") { phone.state.value.fingerprint.isNotEmpty() }
        phone.verify()
        tv.newCode()
        // The code is read from TV state right after newCode, the way a user would read it off the
        // screen.
        phone.pair(tv.state.value.code)
        until("pair request") { tv.state.value.pendingPhone.isNotEmpty() }
        tv.approve()
        until("connected") { phone.state.value.connected }
    }

    /** One request as the paired phone sends it, with its own token unless told otherwise. */
    private fun post(path: String, body: JSONObject = JSONObject(), token: String = phone.token): Pair<Int, JSONObject> =
        (pinnedTls(tv.state.value.fingerprint) {}.socketFactory.createSocket("127.0.0.1", port) as SSLSocket).use { s ->
            val bytes = body.put("version", 1).toString().toByteArray()
            // Writes a minimal HTTP/1.1 request by hand. Content-Length is the body's byte count,
            // not its character count, and every body gets version 1 added.
            s.outputStream.write("POST $path HTTP/1.1\r\nAuthorization: Bearer $token\r\nContent-Length: ${bytes.size}\r\n\r\n".toByteArray() + bytes)
            // The status is the second space-separated field; for example, "HTTP/1.1 200 OK" gives
            // 200.
            val status = readLine(s.inputStream).split(' ')[1].toInt()
            var length = 0
            // Reads headers up to the blank line and keeps the last Content-Length seen; without
            // that header the length stays 0.
            do { val line = readLine(s.inputStream); if (line.startsWith("Content-Length:")) length = line.substringAfter(':').trim().toInt() } while (line.isNotEmpty())
            // Reads exactly that many body bytes and parses them as JSON.
            status to JSONObject(String(readExact(s.inputStream, length)))
        }

    @Test fun pairingShowsTheFingerprintAndNeedsTheCodeAndTheTvsApproval() {
        phone.probe("127.0.0.1:$port")
        until("fingerprint") { phone.state.value.fingerprint.isNotEmpty() }
        // The phone must show the same fingerprint the TV holds, so a user can compare the two.
        assertEquals(tv.state.value.fingerprint, phone.state.value.fingerprint)
        phone.verify()
        tv.newCode()
        val code = tv.state.value.code
        // Chooses a wrong code that can never equal the issued one, whatever digits the TV picked.
        phone.pair(if (code == "000000") "000001" else "000000")
        until("wrong code refused") { phone.state.value.message.startsWith("Pairing rejected") }
        // A rejected code leaves no pending request on the TV.
        assertEquals("", tv.state.value.pendingPhone)
        phone.pair(code)
        until("waits for the TV") { phone.state.value.message == "Approve your phone on the TV" }
        assertEquals(Build.MODEL, tv.state.value.pendingPhone)
        // No token exists until the TV approves.
        assertEquals("", phone.token)
        tv.approve()
        until("connected") { phone.state.value.connected }
        assertEquals(Build.MODEL, tv.state.value.pairedPhone)
        val saved = PrivateRemoteStore(app).read()
        // One private store holds both the phone's token and the TV's pairing record, because both
        // sides run in this process.
        assertEquals(phone.token, saved.getJSONObject("tv").getString("token"))
        // The TV keeps only a hash of the token.
        assertEquals(hash(phone.token), saved.getJSONObject("paired").getString("token_hash"))
    }

    @Test fun connectedPhoneSearchesTheTvAndChangesItsQueue() {
        phone.command("pause")
        // Commands are refused on the phone before any pairing.
        until("refused before connecting") { phone.state.value.message == "Connect to TV first" }
        pair()
        phone.search("moon")
        until("results") { phone.state.value.results.length() == 1 }
        val song = phone.state.value.results.getJSONObject(0)
        assertEquals("Blue Moon", song.getString("title"))
        // Results carry song_id but not id.
        assertFalse(song.has("id"))
        phone.command("queue_add", JSONObject().put("song_id", song.getString("song_id")))
        until("queued and acknowledged") { repo.state.value.queue.size == 1 && !phone.state.value.busy }
        assertEquals("Blue Moon", repo.state.value.queue[0].getJSONObject("song").getString("title"))
        // The TV's snapshots reach the phone over the WebSocket stream.
        until("snapshot") { phone.state.value.snapshot.optInt("queue_size") == 1 }
        val entry = phone.state.value.snapshot.getJSONArray("queue").getJSONObject(0)
        // The TV never issued this queue revision, so the removal is refused as stale and the
        // queue keeps its one entry.
        phone.command("queue_remove", JSONObject().put("queue_id", entry.getLong("queue_id")).put("queue_revision", "seen before"))
        until("stale queue refused") { phone.state.value.commandError == "Queue changed; refresh and try again" }
        assertEquals(1, repo.state.value.queue.size)
        // Reversing a real song_id gives an id the TV does not know.
        phone.command("queue_add", JSONObject().put("song_id", song.getString("song_id").reversed()))
        until("unknown song refused") { phone.state.value.commandError.startsWith("Command rejected") }
        phone.command("queue_remove", JSONObject().put("queue_id", entry.getLong("queue_id")))
        until("removed") { repo.state.value.queue.isEmpty() && !phone.state.value.busy }
    }

    @Test fun commandsOutOfTurnAndBeyondTheRateAreRefused() {
        pair()
        val snap = post("/v1/state").second
        // The state reply supplies the epoch, session, time and queue revision, and next_sequence
        // is the first sequence the command uses.
        val first = snap.getLong("next_sequence")
        // Builds a pause command carrying every field the server checks; only the sequence changes
        // between calls.
        fun command(sequence: Long) = JSONObject().put("action", "pause").put("epoch", snap.getString("epoch")).put("sequence", sequence)
            .put("command_id", "c$sequence").put("session", snap.getLong("session")).put("state_time_ms", snap.getLong("monotonic_ms"))
            .put("queue_revision", snap.getString("queue_revision"))
        // Waits until the streamed snapshot reports the command with this sequence as no longer
        // pending.
        fun acknowledged(sequence: Long) = until("ack $sequence") {
            phone.state.value.snapshot.optJSONObject("command")?.run { optLong("sequence") == sequence && !optBoolean("pending") } == true
        }
        // A wrong epoch is refused even with an otherwise valid command.
        assertEquals(400, post("/v1/command", command(first).put("epoch", "an earlier TV process")).first)
        assertEquals(200, post("/v1/command", command(first)).first)
        acknowledged(first)
        // Resending the same sequence and command id gets a reply that is not pending.
        assertFalse(post("/v1/command", command(first)).second.getBoolean("pending"))
        // Reusing that sequence with a different action is refused.
        assertEquals(400, post("/v1/command", command(first).put("action", "stop")).first)
        // Ten new commands a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (sequence in first + 1..first + 10) { assertEquals(200, post("/v1/command", command(sequence)).first); acknowledged(sequence) }
        // Ten commands in that second pass, and the eleventh gets 400.
        assertEquals(400, post("/v1/command", command(first + 11)).first)
        // Thirty requests a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(30) { assertEquals(200, post("/v1/state").first) }
        // Thirty state requests pass in one second, and the thirty-first gets 400.
        assertEquals(400, post("/v1/state").first)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After another second, requests pass again.
        assertEquals(200, post("/v1/state").first)
    }

    @Test fun revokeDropsThePhoneAndForgetClearsThePairing() {
        pair()
        // Revoking on the TV alone drops the phone, and its old token then gets 401.
        tv.revoke()
        until("dropped") { !phone.state.value.connected }
        assertEquals(401, post("/v1/state").first)
        phone.forget()
        // forget empties the tv entry in the private store and clears the in-memory token.
        until("forgotten") { PrivateRemoteStore(app).read().getJSONObject("tv").length() == 0 }
        assertEquals("", phone.token)
        assertEquals("TV forgotten", phone.state.value.message)
    }

    @Test fun phoneScreenPairsWithTheTvAndQueuesBySongCode() {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The screen's code entry is supplied as content that receives the close callback.
        screen.setContent { PhoneRemoteScreen(phone) { close -> RemoteCodeEntry(phone, close) } }
        screen.type("TV address", "127.0.0.1:$port")
        screen.tap("Read fingerprint")
        // ifEmpty keeps an empty fingerprint from matching, since every text contains the empty
        // string.
        until("fingerprint shown") { screen.screenText().contains(tv.state.value.fingerprint.ifEmpty { "?" }) }
        screen.tap("Fingerprint matches")
        tv.newCode()
        screen.type("Pairing code", tv.state.value.code)
        screen.tap("Pair")
        until("pair request") { tv.state.value.pendingPhone.isNotEmpty() }
        tv.approve()
        until("connected") { screen.screenText().contains("Connected to TelraNia TV") }
        screen.tap("Song code")
        // The test expects code 2 to find Red Sun.
        screen.type("Song code", "2")
        screen.tap("Find")
        // On timeout, error throws with the screen text, so the failure shows what was displayed.
        assertTrue(Services.until(15_000) { screen.screenText().contains("Red Sun") } || error(screen.screenText()))
        screen.tap("Queue")
        until("queued") { repo.state.value.queue.size == 1 }
        screen.tap("Close")
        // After closing the code entry, the phone screen must list the queue.
        until("queue shown") { screen.screenText().contains("Up next") }
    }
}
