/*
 * Builds the phone's library and history rows in Compose and wraps small pieces of BossRepository
 * state and actions for them. Selection is a MutableState holding a list of song ids, and an
 * adding flag locks it. The row composables read and write that state only through the four
 * accessor functions. HistorySongContent toggles ids by storing a new ArrayList each time, and
 * play and priority actions are handed to callers as ready-made lambdas.
 */
package com.telrania.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import com.telrania.ui.SongLabel
import org.json.JSONObject

// Card look shared by the phone's library, queue and history rows.
internal val CardShape: Shape = RoundedCornerShape(10.dp)
internal val PanelColor = Color(0xFF10243A)
internal val DangerColor = Color(0xFFFF9CAA)

/**
 * Accessors for the library selection (a list of song ids) and for the flag that marks a batch add
 * in progress; each call reads or replaces the whole value.
 */
internal fun librarySelected(state: MutableState<ArrayList<Long>>): List<Long> = state.value
internal fun setLibrarySelected(state: MutableState<ArrayList<Long>>, value: ArrayList<Long>) { state.value = value }
internal fun libraryAdding(state: MutableState<Boolean>): Boolean = state.value
internal fun setLibraryAdding(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Singer plays the entry now; Priority moves it to the front of the queue.
internal fun playNowAction(notify: () -> Unit, repo: BossRepository, song: Song, queueId: Long): () -> Unit = QueuePlayAndRemove(notify, repo, song, queueId)
/**
 * Captures only the repository and queue id; each call goes through BossRepository.prioritize,
 * which runs the engine edit asynchronously and reports a failure in the repository's message.
 */
internal fun prioritizeAction(repo: BossRepository, queueId: Long): () -> Unit = { repo.prioritize(queueId) }

/**
 * Every row in this file shows song text through this one function, so library and history rows
 * render a song the same way.
 */
@Composable internal fun SongInfo(song: Song) = SongLabel(song)

/** One library row: select box, song, Play and Queue; an unavailable song can be neither. */
@Composable
internal fun SongCard(song: Song, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit, onPlay: () -> Unit, onQueue: () -> Unit) {
    // Full width with vertical padding, so stacked cards are spaced apart and share one shape and
    // colour.
    Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = CardShape, color = PanelColor) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The box is enabled only when the caller allows selection and the song is available,
            // so an unavailable song can never join a selection.
            Checkbox(checked, onCheckedChange, Modifier.semantics { contentDescription = "Select ${song.title}" }, enabled && song.available)
            // weight(1f) gives the song text whatever width the box and the two buttons leave, so
            // a long title cannot push the buttons out of the row.
            Column(Modifier.weight(1f)) { SongInfo(song) }
            // Play and Queue depend only on availability, not on enabled, so they stay usable
            // while selection is locked.
            TextButton(onPlay, Modifier.semantics { contentDescription = "Play ${song.title}" }, song.available) { Text("Play") }
            TextButton(onQueue, Modifier.semantics { contentDescription = "Queue ${song.title}" }, song.available) { Text("Queue") }
        }
    }
}

/** One history row: song, date and outcome; a song still in the library can be selected or queued again. */
@Composable
internal fun HistorySongContent(repo: BossRepository, song: Song, owned: Boolean, selected: MutableState<ArrayList<Long>>, adding: MutableState<Boolean>, item: JSONObject) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The ids are read once per composition, and the toggle callback below builds its new list
        // from this snapshot.
        val ids = librarySelected(selected)
        // Checking appends the id and distinct() drops a repeat; unchecking removes it. For
        // example, with [3, 7], checking 7 still gives [3, 7] and unchecking 3 gives [7]. A new
        // ArrayList is stored each time, so the state sees a new value.
        if (owned) Checkbox(song.id in ids, { setLibrarySelected(selected, ArrayList(if (it) (ids + song.id).distinct() else ids - song.id)) },
            Modifier.semantics { contentDescription = "Select ${song.title}" }, !libraryAdding(adding))
        Column(Modifier.weight(1f)) {
            SongInfo(song)
            // optString yields an empty string for a missing key, so a missing date or outcome
            // leaves only the separator.
            Text("${item.optString("date")} · ${item.optString("outcome")}", color = Color.LightGray, fontSize = 12.sp)
        }
        // Only a song still owned can be queued again; repo.queue launches the engine edit and
        // does not wait for it.
        if (owned) TextButton({ repo.queue(song) }) { Text("Queue again") }
    }
}
