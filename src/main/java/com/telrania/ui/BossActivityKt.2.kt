package com.telrania.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Settings as SettingsIcon
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState

internal val tvMode: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Main screen: logo row, tab strip, stage, tab content, transport controls and status line.
@Composable
private fun BossMain(
    state: BossState,
    repository: BossRepository,
    onAddFolder: () -> Unit,
    onSkip: () -> Unit,
    extraTab: String?,
    extraContent: @Composable () -> Unit,
    fillHeight: Boolean,
    narrowLayout: Boolean,
    logoRes: Int,
    logoDescRes: Int,
    updateBanner: @Composable () -> Unit,
    compact: Boolean,
    tabState: MutableState<String>,
    searchState: MutableState<String>,
    codeOpenState: MutableState<Boolean>,
    errorOpenState: MutableState<Boolean>
) {
    var tab by tabState
    var search by searchState
    var errorOpen by errorOpenState
    var codeOpen by codeOpenState
    Column(Modifier.safeDrawingPadding().padding(if (tvMode.current) 24.dp else 12.dp).onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // In compact mode Escape always returns to the Library tab and consumes the event, before
        // any media or digit key is handled.
        if (compact && event.key == Key.Escape) {
            tab = "Library"
            return@onPreviewKeyEvent true
        }
        // Any key not listed here falls through and returns false, so it reaches the focused
        // child, such as the search field. Listed keys are consumed.
        when (event.key) {
            Key.MediaPlayPause -> repository.transport("toggle")
            Key.MediaStop -> repository.transport("stop")
            Key.MediaTrackNext -> repository.next()
            // Previous track does not go back in the queue. Like Skip Backward, it seeks back 10
            // seconds (−10_000.0).
            Key.MediaTrackPrevious, Key.MediaSkipBackward -> repository.seek(-10_000.0)
            Key.MediaSkipForward -> repository.seek(10_000.0)
            // F5 and Slash clear the search only while the Library tab is shown. The key is
            // consumed on every tab.
            Key.F5, Key.Slash -> if (tab == "Library") search = ""
            // Zero is the only digit key that sends the typed search text as the code; the other
            // digits each send just their own digit.
            Key.Zero, Key.NumPad0 -> repository.pickCode(search)
            Key.One, Key.NumPad1 -> repository.pickCode("1")
            Key.Two, Key.NumPad2 -> repository.pickCode("2")
            Key.Three, Key.NumPad3 -> repository.pickCode("3")
            Key.Four, Key.NumPad4 -> repository.pickCode("4")
            Key.Five, Key.NumPad5 -> repository.pickCode("5")
            Key.Six, Key.NumPad6 -> repository.pickCode("6")
            Key.Seven, Key.NumPad7 -> repository.pickCode("7")
            Key.Eight, Key.NumPad8 -> repository.pickCode("8")
            Key.Nine, Key.NumPad9 -> repository.pickCode("9")
            else -> return@onPreviewKeyEvent false
        }
        true
    }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BrandLogo(
                logoRes = logoRes,
                logoDescRes = logoDescRes,
                modifier = Modifier.weight(1f),
                size = if (tvMode.current) 40.dp else 28.dp
            )
            state.current?.let { song ->
                Text("${song.code} " + if (song.user) "· User added" else "", fontSize = 14.sp)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The extra tab, when present, is always last. Its label and icon fall to the else
            // branches (VideoLibrary icon, unchanged text).
            listOf("Library", "Queue", "History", "Stage", "Settings").plus(listOfNotNull(extraTab)).forEach { item ->
                if (compact) BossButton(
                    label = if (item == tab) "● $item" else item,
                    onClick = { tab = item }
                ) else TextButton(
                    onClick = { tab = item },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(
                        imageVector = when (item) {
                            "Library" -> Icons.Default.LibraryMusic
                            "Queue" -> Icons.AutoMirrored.Filled.QueueMusic
                            "History" -> Icons.Default.History
                            "Stage" -> Icons.Default.OpenInFull
                            "Settings" -> Icons.Default.SettingsIcon
                            else -> Icons.Default.VideoLibrary
                        },
                        contentDescription = null,
                        tint = if (tab == item) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                    )
                    // Only the label changes to "Song Library". The value kept in tab stays
                    // "Library", and the when checks below compare against that value.
                    Text(
                        item.replace("Library", "Song Library"),
                        fontSize = 11.sp,
                        fontWeight = if (tab == item) FontWeight.Bold else FontWeight.Normal,
                        color = if (tab == item) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1
                    )
                }
            }
        }
        AppUpdateNotice { tab = "Settings" }
        updateBanner()
        // The stage collapses on the extra tab and in Settings.
        Box(
            Modifier.fillMaxWidth().then(
                when {
                    // The extra tab and Settings shrink the stage to zero height. Stage stays
                    // composed, so its state survives switching tabs.
                    tab == extraTab -> Modifier.height(0.dp)
                    tab == "Settings" -> Modifier.height(0.dp)
                    // fillHeight has priority over narrowLayout, so a tall layout lets the stage
                    // take the leftover space even when narrow.
                    fillHeight -> Modifier.weight(1f)
                    narrowLayout -> Modifier.height(145.dp)
                    else -> Modifier.height(170.dp)
                }
            )
        ) { Stage(state) }
        // On the Stage tab no content box is drawn, so the stage and the controls share the
        // column.
        if (tab != "Stage") {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    "Library" -> Column {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                search,
                                { search = it; repository.loadSongs(it) },
                                Modifier.weight(1f),
                                label = { Text("Search title, artist, or code") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                singleLine = true
                            )
                            BossButton("Code") { codeOpen = true }
                        }
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            listOf("All" to "all", "User added" to "user", "MIDI" to "midi", "Recordings" to "recorded").forEach { (label, value) ->
                                BossButton(
                                    label = if (state.filter == value) "● $label" else label,
                                    onClick = { repository.loadSongs(search, value) }
                                )
                            }
                        }
                        // The empty message is shown above the list, not instead of it. The paging
                        // row below still renders, so Previous stays usable on an empty later
                        // page.
                        if (state.songs.isEmpty()) {
                            Text(
                                if (state.root == null) "Download the default library or add a songs folder in Settings."
                                else "No matching songs. Rescan your songs folder to discover new files.",
                                Modifier.padding(12.dp)
                            )
                        }
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            content = {
                                        items(state.songs, key = { it.id }) { song ->
                                            ListItem(
                                                headlineContent = { Text(song.title) },
                                                supportingContent = { Text("${song.code} · ${song.artist}") },
                                                modifier = Modifier.clickable {
                                                    // Tapping a song whose active flag is false does
                                                    // nothing. There is no message for it.
                                                    song.takeIf(Song::active)?.let {
                                                        repository.queue(it.id, false, onExamined = onSkip)
                                                    }
                                                }
                                            )
                                        }
                                        item {
                                            Row {
                                                // Pages are 100 rows. For example, from offset 200,
                                                // Previous asks for 100 and Next asks for 300.
                                                BossButton("Previous page", state.offset > 0) { repository.loadSongs(search, state.filter, state.offset - 100) }
                                                // Next is enabled only when the page is exactly
                                                // full. A final page of exactly 100 still enables
                                                // it, and that leads to an empty page.
                                                BossButton("Next page", state.songs.size == 100) { repository.loadSongs(search, state.filter, state.offset + 100) }
                                            }
                                        }
                                    }
                        )
                    }

                    "Queue" -> LazyColumn(
                        content = {
                            if (state.queue.isEmpty()) item { Text("Queue is empty", Modifier.padding(12.dp)) }
                            items(state.queue, key = { it.getLong("queue_id") }) { item ->
                                ListItem(
                                    headlineContent = { Text(item.optString("title").ifBlank { item.optString("queue_id") }) },
                                    supportingContent = { Text(listOfNotNull(item.optString("artist").takeIf(String::isNotBlank), item.optString("code").takeIf(String::isNotBlank)).joinToString(" · ")) },
                                    trailingContent = {
                                        BossButton("Priority") {
                                            // onSkip runs before prioritize, matching the order
                                            // used by the Next button.
                                            onSkip()
                                            repository.prioritize(item.getLong("queue_id"))
                                        }
                                    }
                                )
                            }
                        }
                    )

                    "History" -> LazyColumn(
                        content = {
                            items(state.history) { item ->
                                ListItem(
                                    headlineContent = { Text(item.optString("title").ifBlank { item.optString("code") }) },
                                    supportingContent = { Text(item.optString("artist")) },
                                    modifier = Modifier.clickable { repository.queue(item.optString("key"), true) }
                                )
                            }
                        }
                    )

                    "Settings" -> Settings(state, repository, onAddFolder, onSkip)
                    else -> if (tab == extraTab) extraContent()
                }
            }
        }
        // The transport row is hidden on the extra tab, but media keys keep working there through
        // the key handler above.
        if (tab != extraTab) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            BossButton(
                if (state.status in listOf("playing", "buffering")) "Pause" else "Resume",
                state.current != null && !state.preparing
            ) { repository.transport("toggle") }
            // Stop stays enabled for an active session with no current song.
            BossButton("Stop", state.sessionActive || state.current != null) { repository.transport("stop") }
            BossButton("Next", state.queue.isNotEmpty() || state.current != null) { onSkip(); repository.next() }
            BossButton("−10s", state.current != null && !state.preparing) { repository.seek(-10_000.0) }
            BossButton("+10s", state.current != null && !state.preparing) { repository.seek(10_000.0) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(state.message, Modifier.weight(1f), color = Color.LightGray, fontSize = 12.sp, maxLines = 2)
            // The error details button appears only when the message text contains
            // "IndexMalformed".
            if (state.message.contains("IndexMalformed")) { BossButton("Error details") { errorOpen = true } }
        }
    }
}
