/*
 * Phone UI in Compose built around one tab string kept by RhythmMobileApp. The root composable
 * holds the tab, query text, selection and adding flag and passes them into the tab bodies, while
 * user actions call BossRepository directly. Library and history rows write into the shared
 * selection, and the batch button turns the checked ids into songs taken from the lists on screen.
 * List rows are built once per list as objects and invoked for each index. Opening Settings
 * attaches the default library setup and reads its state.
 */
package com.telrania.mobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.cast.CastController
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState
import com.telrania.ui.AppUpdateControls
import com.telrania.ui.AppUpdateNotice
import com.telrania.ui.BossActivity
import com.telrania.ui.BossButton
import com.telrania.ui.DocumentItemContent
import com.telrania.ui.PersonalLibrarySettings
import com.telrania.ui.Stage
import com.telrania.ui.Stepper
import com.telrania.ui.lowerGain
import com.telrania.ui.lowerKey
import com.telrania.ui.lowerLyricOffset
import com.telrania.ui.lowerMelodyChannel
import com.telrania.ui.lowerTempo
import com.telrania.ui.mint
import com.telrania.ui.raiseGain
import com.telrania.ui.raiseKey
import com.telrania.ui.raiseLyricOffset
import com.telrania.ui.raiseMelodyChannel
import com.telrania.ui.raiseTempo
import com.telrania.ui.togglePlayback
import com.telrania.ui.toggleMelody
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The phone's shell: library, queue, history, stage and settings tabs, then the activity's extra
 * tab (the TV Remote), which shows extraScreen. The transport row stays below every tab but the
 * extra one.
 */
@Composable
fun RhythmMobileApp(
    repo: BossRepository,
    state: BossState,
    chooseFolder: () -> Unit,
    notify: () -> Unit,
    toolbarActions: @Composable () -> Unit,
    extraScreen: @Composable () -> Unit,
    statusBanner: @Composable () -> Unit,
) {
    // The composable must be hosted in a BossActivity; any other host fails this cast.
    val activity = LocalContext.current as BossActivity
    // May be null; listOfNotNull then drops the extra tab, and the transport row's tab != extra
    // test is always true.
    val extra = activity.extraTab
    // Only the tab survives configuration changes; query, selection and adding are plain
    // remembered state.
    var tab by rememberSaveable { mutableStateOf("Library") }
    // Taken from state.query only on first composition; later repository queries do not overwrite
    // the text field.
    val query = remember { mutableStateOf(state.query) }
    // Library and history rows share one selection, added to the queue as one batch.
    val selected = remember { mutableStateOf(arrayListOf<Long>()) }
    val adding = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Back from any other tab returns to Library; on Library the default back handling applies.
    BackHandler(tab != "Library") { tab = "Library" }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RhythmArt(activity.splashArtwork, Modifier.size(40.dp))
            Text(state.current?.let { "${it.code}  ${it.title}" } ?: "TelraNia", Modifier.weight(1f).padding(start = 8.dp), fontSize = 16.sp, maxLines = 1)
        }
        toolbarActions()
        statusBanner()
        AppUpdateNotice { tab = "Settings" }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOfNotNull("Library", "Queue", "History", "Stage", "Settings", extra).forEach { item ->
                TextButton({ tab = item }) { Text(item, color = if (tab == item) mint else Color.LightGray, fontWeight = if (tab == item) FontWeight.Bold else FontWeight.Normal) }
            }
        }
        val ids = librarySelected(selected)
        // Offered only on Library and History, and disabled while a batch is being added.
        if (ids.isNotEmpty() && (tab == "Library" || tab == "History")) BossButton("Add ${ids.size} selected to queue", !libraryAdding(adding)) {
            // Songs are taken from the rows on screen, so the batch is what the user sees checked.
            val batch = (state.songs + state.history.map { Song(it.getJSONObject("song")) }).filter { it.id in ids }.distinctBy { it.id }
            // Without a library root nothing is added. The flag is set before the launch so the
            // button disables at once; distinctBy keeps one copy of a song found in both lists,
            // and checked ids not in either list are left out.
            state.root?.let { root ->
                setLibraryAdding(adding, true)
                // Runs in the composition's scope, so it is cancelled if this screen leaves
                // composition.
                scope.launch { addSelectedBatch(repo, batch, root, selected, adding) }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                "Library" -> Library(repo, state, query, selected, adding, chooseFolder) { notify(); repo.play(it) }
                "Queue" -> LazyColumn {
                    if (state.queue.isEmpty()) item { Text("Queue is empty", Modifier.padding(12.dp)) }
                    // Row classes are called through their own invoke: the Compose compiler gives a
                    // class no bridge for the composable function type it implements.
                    val row = QueueItemContent(state.queue, notify, repo)
                    // Keys come from queue_id, so rows keep their identity when the queue changes
                    // order.
                    items(state.queue.size, KeyedItemIndex({ (it as JSONObject).getLong("queue_id") }, state.queue), ContentTypeIndex(NullItemType, state.queue)) { row(this, it) }
                }
                "History" -> LazyColumn {
                    if (state.history.isEmpty()) item { Text("No songs sung yet", Modifier.padding(12.dp)) }
                    val row = HistoryItem(state.history, state.songs, repo, selected, adding)
                    items(state.history.size) { row(this, it) }
                }
                "Stage" -> Stage(state)
                "Settings" -> MobileSettings(repo, state, notify)
                else -> extraScreen()
            }
        }
        // Hidden only on the extra tab; with no extra tab it shows on every tab.
        if (tab != extra) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // Pause and seeking need a current song that has finished preparing.
            val live = state.current != null && !state.preparing
            // Shows Pause while playing or buffering and Resume for any other status.
            BossButton(if (state.status in listOf("playing", "buffering")) "Pause" else "Resume", live) { togglePlayback(repo, state) }
            BossButton("Stop", state.sessionActive || state.current != null) { repo.transport("stop") }
            BossButton("Next", state.queue.isNotEmpty() || state.current != null) { notify(); repo.next() }
            // Seeks by offsets in milliseconds, as the labels show.
            BossButton("−10s", live) { repo.seek(-10_000.0) }
            BossButton("+10s", live) { repo.seek(10_000.0) }
        }
        Text(state.message, color = Color.LightGray, fontSize = 12.sp, maxLines = 2)
    }
}

/** Search with filters and pages of 100 songs; checked rows join the selection. */
@Composable
private fun Library(repo: BossRepository, state: BossState, query: MutableState<String>, selected: MutableState<ArrayList<Long>>, adding: MutableState<Boolean>, chooseFolder: () -> Unit, play: (Song) -> Unit) = Column {
    // Each keystroke updates the field and searches with the new text.
    OutlinedTextField(query.value, { query.value = it; repo.search(it) }, Modifier.fillMaxWidth(), label = { Text("Search title, artist, or code") }, singleLine = true)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        // Each chip pairs a label with the filter value sent to search; the current text is kept.
        listOf("All" to "all", "User added" to "user", "MIDI" to "midi", "Recordings" to "recorded").forEach { (label, value) ->
            FilterChip(state.filter == value, { repo.search(query.value, value) }, { Text(label) }, Modifier.padding(end = 6.dp))
        }
    }
    if (state.songs.isEmpty()) {
        // Without a library root the hint points to Settings and the folder picker is offered.
        Text(if (state.root == null) "Download the default library or add a songs folder in Settings." else "No matching songs.", Modifier.padding(12.dp))
        if (state.root == null) TextButton(chooseFolder) { Text("Choose songs folder") }
    }
    LazyColumn(Modifier.weight(1f)) {
        val row = LibraryItem(state.songs, selected, play, repo, adding)
        // Rows are keyed by song id, and all share the null content type.
        items(state.songs.size, LibraryItemKey({ it.id }, state.songs), LibraryItemContentType(libraryItemNoContentType, state.songs)) { row(this, it) }
        item {
            Row {
                // Pages move by 100 and never below 0: from offset 50 the previous page is 0.
                BossButton("Previous page", state.offset > 0) { repo.search(query.value, offset = (state.offset - 100).coerceAtLeast(0)) }
                BossButton("Next page", state.hasMore) { repo.search(query.value, offset = state.offset + 100) }
            }
        }
    }
}

/** App updates, the default library, personal folders, the SoundFont and the playback settings. */
@Composable
private fun MobileSettings(repo: BossRepository, state: BossState, notify: () -> Unit) {
    val context = LocalContext.current
    // Keyed on Unit, so it attaches each time Settings enters composition.
    LaunchedEffect(Unit) { DefaultLibrarySetup.attach(context) }
    val setup by DefaultLibrarySetup.state.collectAsState()
    val picking = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The update controls are told whether a Cast session is active.
        AppUpdateControls(CastController.state.collectAsState().value.active)
        DefaultLibrarySetupCard(setup, state, { DefaultLibrarySetup.start(context) }, { DefaultLibrarySetup.cancel(context) }, notify)
        PersonalLibrarySettings(state, repo, notify)
        Text("SoundFont", fontSize = 20.sp)
        // Shows the name of the installed font whose URI string equals state.font, otherwise the
        // prompt.
        BossButton(state.fonts.firstOrNull { it.uri.toString() == state.font }?.name ?: "Select SoundFont") { picking.value = true }
        val settings = state.settings
        // != false counts no current song as MIDI, so the MIDI controls are disabled only while a
        // recording is current.
        val midi = state.current?.midi != false
        Stepper("Lyrics offset", "${settings.lyricOffset.toInt()} ms", { lowerLyricOffset(repo, settings) }, { raiseLyricOffset(repo, settings) })
        Stepper("Master gain", "${(settings.gain * 100).toInt()}%", { lowerGain(repo, settings) }, { raiseGain(repo, settings) })
        Stepper("Tempo (recordings also change pitch)", "${(settings.tempo * 100).toInt()}%", { lowerTempo(repo, settings) }, { raiseTempo(repo, settings) })
        Stepper("MIDI key", "${settings.key} semitones", { lowerKey(repo, settings) }, { raiseKey(repo, settings) }, midi)
        // The channel is stored from 0 and shown from 1.
        Stepper("MIDI melody channel (1–128)", "${settings.melodyChannel + 1}", { lowerMelodyChannel(repo, settings) }, { raiseMelodyChannel(repo, settings) }, midi)
        // A melody gain of exactly 0.0 means muted.
        BossButton(if (settings.melodyGain == 0.0) "Unmute melody" else "Mute melody", midi) { toggleMelody(repo, settings) }
        Text(state.metrics, fontSize = 12.sp)
    }
    // The dialog shows while picking is true; dismissing it or pressing Close sets it back to
    // false.
    if (picking.value) AlertDialog(
        { picking.value = false },
        confirmButton = { BossButton("Close") { picking.value = false } },
        title = { Text("SoundFont") },
        text = {
            LazyColumn {
                if (state.fonts.isEmpty()) item { Text("No SoundFonts installed.") }
                val row = DocumentItemContent(state.fonts, repo, picking)
                items(state.fonts.size) { row(this, it) }
            }
        },
    )
}
