/*
 * Renders one history row from a JSON entry in items. It wraps the entry's nested "song" object in
 * a Song and shows its label, then a grey date · outcome line. A Queue again button gets a
 * QueueSongAction remembered per repo and song.
 */
package com.telrania.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import org.json.JSONObject

/** One history row: label, date · outcome, and Queue again. */
@Composable
internal fun LazyItemScope.HistoryItem(items: List<JSONObject>, index: Int, repo: BossRepository) {
    val entry = items[index]
    // getJSONObject throws JSONException when "song" is absent, while the optString reads below
    // tolerate missing keys.
    val song = Song(entry.getJSONObject("song"))
    Column(Modifier.padding(8.dp)) {
        SongLabel(song)
        Text("${entry.optString("date")} \u00b7 ${entry.optString("outcome")}", color = Color.LightGray)
        val again = remember(repo, song) { QueueSongAction(repo, song) }
        BossButton("Queue again", onClick = again)
    }
}
