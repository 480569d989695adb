package com.telrania.remote

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrania.domain.PlaybackSettings
import com.telrania.domain.objects
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's TV Remote tab: finds and pairs a TV (address, fingerprint, code), then shows its
 * playback with the commands, TV search, queue and history. codeEntry is shown in place of the
 * screen until it calls close.
 */
@Composable
fun PhoneRemoteScreen(client: PhoneRemoteClient, codeEntry: @Composable (close: () -> Unit) -> Unit) {
    DisposableEffect(client) { client.visible(true); HideClientOnDispose(client) }
    val state = client.state.collectAsState().value
    var entry by remember { mutableStateOf(false) }
    if (entry) return codeEntry { entry = false }
    var address by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var searchOffset by remember { mutableIntStateOf(0) }
    val pageOffset = remember { mutableIntStateOf(0) }
    val moveBy = remember { mutableStateOf("2") }
    val snap = state.snapshot
    val queueSize = rememberUpdatedState(snap.optInt("queue_size"))
    val pending = state.busy
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item { Text(state.message, style = MaterialTheme.typography.titleMedium) }
        if (!state.connected) item {
            Column {
                OutlinedTextField(address, { address = it }, label = { Text("TV address") }, singleLine = true)
                Button({ client.probe(address) }, enabled = address.isNotBlank()) { Text("Read fingerprint") }
                state.devices.forEach { device -> TextButton({ address = device.address; client.probe(device.address) }) { Text(device.name) } }
                if (state.fingerprint.isNotEmpty()) {
                    Text("TV fingerprint: ${state.fingerprint}")
                    if (!state.verified) Button({ client.verify() }) { Text("Fingerprint matches") }
                    else if (client.token.isBlank()) {
                        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, label = { Text("Pairing code") }, singleLine = true)
                        Button({ client.pair(code) }, enabled = code.length == 6 && !state.pairing) { Text("Pair") }
                    }
                }
                if (client.token.isNotBlank()) Row {
                    Button({ client.connect() }) { Text("Reconnect") }
                    TextButton({ client.forget() }) { Text("Forget TV") }
                }
            }
        } else {
            item { Playback(client, snap, pending, state.commandError) }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    Button({ entry = true }) { Text("Song code") }
                    TextButton({ client.disconnect() }) { Text("Disconnect") }
                    TextButton({ client.forget() }) { Text("Forget TV") }
                }
                OutlinedTextField(query, { query = it }, label = { Text("Search TV") }, singleLine = true)
                Row {
                    Button({ searchOffset = 0; client.search(query) }) { Text("Search") }
                    if (searchOffset > 0) TextButton({ searchOffset -= 100; client.search(query, offset = searchOffset) }) { Text("Previous") }
                    if (state.hasMore && state.queuePage == null) TextButton({ searchOffset += 100; client.search(query, offset = searchOffset) }) { Text("More") }
                }
            }
            val results = state.results.objects()
            val found = SearchResultContent(results, client, pending)
            items(results.size, RowKey({ "r" + (it as JSONObject).getString("song_id") }, results), RowContentType(NoContentType, results)) { found.invoke(this, it) }
            item {
                Text("Queue: ${snap.optInt("queue_size")} songs", style = MaterialTheme.typography.titleMedium)
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    if (state.queuePage == null) TextButton({ pageOffset.intValue = 0; client.queuePage(0) }) { Text("Browse queue") }
                    else {
                        if (pageOffset.intValue > 0) TextButton({ pageOffset.intValue -= 100; client.queuePage(pageOffset.intValue) }) { Text("Previous page") }
                        if (state.hasMore) TextButton({ pageOffset.intValue += 100; client.queuePage(pageOffset.intValue) }) { Text("Next page") }
                        TextButton({ client.clearQueuePage() }) { Text("Live queue") }
                    }
                }
            }
            val queue = (state.queuePage ?: snap.optJSONArray("queue") ?: JSONArray()).objects()
            val queued = QueueRowContent(queue, client, queueSize, snap, pending, moveBy)
            items(queue.size, RowKey({ "q" + (it as JSONObject).getLong("queue_id") }, queue), RowContentType(NoContentType, queue)) { queued.invoke(this, it) }
            item { Row { Text("History", style = MaterialTheme.typography.titleMedium); TextButton({ client.history() }) { Text("Load history") } } }
            val history = state.history.objects()
            val sung = HistoryRowContent(history, client, pending)
            items(history.size, RowKey({ "h" + history.indexOf(it) }, history), RowContentType(NoContentType, history)) { sung.invoke(this, it) }
        }
    }
}

/** Now playing, transport, key and tempo, and the command in flight with its retry. */
@Composable
private fun Playback(client: PhoneRemoteClient, snap: JSONObject, pending: Boolean, error: String) {
    val settings = PlaybackSettings.from(snap.optJSONObject("settings") ?: JSONObject())
    fun apply(value: PlaybackSettings) = client.command("settings", JSONObject().put("settings", value.json()))
    Column {
        Text(snap.optJSONObject("current")?.optString("title") ?: "Nothing playing", style = MaterialTheme.typography.titleLarge)
        Text("${snap.optString("status")} · ${(snap.optDouble("position", 0.0) / 1000).toInt()} / ${(snap.optDouble("duration", 0.0) / 1000).toInt()} s")
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf("pause" to "Pause", "resume" to "Resume", "stop" to "Stop", "next" to "Next").forEach { (action, label) ->
                TextButton({ client.command(action) }, enabled = !pending) { Text(label) }
            }
            TextButton({ client.command("seek", JSONObject().put("delta_ms", -10_000.0)) }, enabled = !pending) { Text("-10 s") }
            TextButton({ client.command("seek", JSONObject().put("delta_ms", 10_000.0)) }, enabled = !pending) { Text("+10 s") }
        }
        if (snap.optBoolean("preparing")) TextButton({ client.cancelPreparation() }) { Text("Cancel preparation") }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            Text("Key ${settings.key} · Tempo ${"%.2f".format(settings.tempo)}", Modifier.padding(top = 12.dp))
            TextButton({ apply(settings.copy(key = (settings.key - 1).coerceAtLeast(-12))) }, enabled = !pending) { Text("Key -") }
            TextButton({ apply(settings.copy(key = (settings.key + 1).coerceAtMost(12))) }, enabled = !pending) { Text("Key +") }
            TextButton({ apply(settings.copy(tempo = (settings.tempo - 0.05).coerceAtLeast(0.5))) }, enabled = !pending) { Text("Tempo -") }
            TextButton({ apply(settings.copy(tempo = (settings.tempo + 0.05).coerceAtMost(2.0))) }, enabled = !pending) { Text("Tempo +") }
        }
        if (pending) Row { Text("TV is applying your command…", Modifier.padding(top = 12.dp)); TextButton({ client.retry() }) { Text("Retry") } }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}

/** Finds songs on the TV by their code and offers them to play or queue. */
@Composable
fun RemoteCodeEntry(client: PhoneRemoteClient, close: () -> Unit) {
    val pending = client.state.collectAsState().value.busy
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<JSONObject>()) }
    var message by remember { mutableStateOf("Enter a song code") }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(message, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(12) }, label = { Text("Song code") }, singleLine = true)
        Row {
            Button({
                scope.launch {
                    runCatching { client.codeLookup(code) }
                        .onSuccess { found = it; message = if (it.isEmpty()) "No song has code $code" else "Songs with code $code" }
                        .onFailure { message = it.message ?: "Code lookup failed" }
                }
            }, enabled = code.isNotEmpty()) { Text("Find") }
            TextButton(close) { Text("Close") }
        }
        found.forEach { RemoteSong(it, SongActions(client, it, pending)) }
    }
}

/** One TV song as the phone receives it (RemoteProtocol.song) with its actions below. */
@Composable
internal fun RemoteSong(song: JSONObject, actions: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(song.optString("title"), style = MaterialTheme.typography.titleMedium)
        Text("${song.optString("code")} · ${song.optString("artist")}" + if (song.optBoolean("available", true)) "" else " · unavailable")
        // The compiler gives a class that implements a composable function type no working generic
        // invoke, so each such class is called as itself.
        when (actions) {
            is SongActions -> actions.invoke()
            is SongPanel -> actions.invoke()
            is OutcomeRowContent -> actions.invoke()
            else -> actions()
        }
    }
}

private fun songCommand(client: PhoneRemoteClient, action: String, song: JSONObject) = client.command(action, JSONObject().put("song_id", song.getString("song_id")))

/** Play and Queue for a search or code result. */
internal class SongActions(val client: PhoneRemoteClient, val row: JSONObject, val pending: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val enabled = !pending && row.optBoolean("available", true)
        Row {
            TextButton({ songCommand(client, "play", row) }, enabled = enabled) { Text("Play") }
            TextButton({ songCommand(client, "queue_add", row) }, enabled = enabled) { Text("Queue") }
        }
    }
}

/**
 * Actions for one queue entry: play it, move it up, down or by the typed number of places (at most
 * the queue's size less one), or remove it.
 */
internal class SongPanel(val client: PhoneRemoteClient, val row: JSONObject, val queueSize: State<Int>, val snap: JSONObject, val pending: Boolean, val offsetState: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val id = row.getLong("queue_id")
        val places = offsetState.value.toIntOrNull() ?: 0
        fun move(delta: Int) = client.command("queue_move", JSONObject().put("queue_id", id).put("delta", delta))
        if (snap.optJSONArray("queue")?.optJSONObject(0)?.optLong("queue_id") == id) Text("Up next")
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            TextButton({ songCommand(client, "play", row.getJSONObject("song")) }, enabled = !pending) { Text("Play") }
            TextButton({ move(-1) }, enabled = !pending) { Text("Up") }
            TextButton({ move(1) }, enabled = !pending) { Text("Down") }
            OutlinedTextField(offsetState.value, { offsetState.value = it.filter { c -> c.isDigit() || c == '-' }.take(5) }, Modifier.width(96.dp), label = { Text("Places") }, singleLine = true)
            TextButton({ move(places) }, enabled = !pending && places != 0 && abs(places) < queueSize.value) { Text("Move") }
            TextButton({ client.command("queue_remove", JSONObject().put("queue_id", id)) }, enabled = !pending) { Text("Remove") }
        }
    }
}

/** A history entry's button: queues that song again on the TV. */
internal class OutcomeClick(val client: PhoneRemoteClient, val row: JSONObject) : () -> Unit {
    override fun invoke() = songCommand(client, "queue_add", row.getJSONObject("song"))
}
