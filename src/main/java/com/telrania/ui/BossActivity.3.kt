package com.telrania.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState

// Accent colour for the selected chip and user-added songs.
internal val mint = Color(0xFF39E2B8)

private fun selectChip(s: String, selected: MutableState<String>) { selected.value = s }

@Composable
private fun RowScope.chipLabel(s: String, selected: MutableState<String>) = Text(s, color = if (s == selected.value) mint else Color.LightGray, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 2)

/**
 * Sets the query before searching so the field and the search use the same text; offset and chip
 * filter are not passed.
 */
private fun searchTyped(repo: BossRepository, query: MutableState<String>, it: String) { query.value = it; repo.search(query = it) }

/**
 * Repeats the current query with the chip value as the second argument.
 */
private fun searchWithSelected(repo: BossRepository, s: String, query: MutableState<String>) = repo.search(query.value, s)

/**
 * Steps back one page of 100 results; the floor at 0 keeps the offset from going negative, e.g.
 * offset 40 goes to 0, not -60.
 */
private fun searchPageBack(repo: BossRepository, state: BossState, query: MutableState<String>) = repo.search(query.value, offset = (state.offset - 100).coerceAtLeast(0))

/**
 * Steps forward one page of 100 with no upper bound here, e.g. offset 200 becomes 300.
 */
private fun searchPageForward(repo: BossRepository, state: BossState, query: MutableState<String>) = repo.search(query.value, offset = state.offset + 100)

/**
 * Both "playing" and "buffering" count as active and send "pause"; any other status sends
 * "resume".
 */
private fun togglePlayback(repo: BossRepository, state: BossState) = repo.transport(if (state.status in listOf("playing", "buffering")) "pause" else "resume")

private fun copyMessage(clipboard: ClipboardManager, state: BossState) = clipboard.setText(AnnotatedString(state.message))

/**
 * Searches first, then collapses, so the search always uses the query as it was typed.
 */
private fun searchAndCollapse(repo: BossRepository, query: MutableState<String>, expanded: MutableState<Boolean>) { repo.search(query.value); expanded.value = false }

// Keypad input: "Clear" empties, backspace drops one char, digits append up to 8 chars.
private fun keypad(s: String, repo: BossRepository, query: MutableState<String>) { query.value = when (s) { "Clear" -> ""; "\u232b" -> query.value.dropLast(1); else -> (query.value + s).take(8) }; repo.search(query = query.value) }

@Composable internal fun SongLabel(song: Song) { Text("${song.code}  ${song.title}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold); Text(song.artist + (if (song.user) "  \u00b7 User added" else "") + (if (!song.available) "  \u00b7 Unavailable" else ""), color = if (song.user) mint else Color.LightGray, fontSize = 14.sp) }

/**
 * Both buttons take song.available, so an unavailable song cannot be played or queued.
 */
@Composable internal fun SongRow(song: Song, onPlay: () -> Unit, onQueue: () -> Unit) = Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) { SongLabel(song) }
    BossButton("Play", song.available, onPlay)
    BossButton("+ Queue", song.available, onQueue)
}
