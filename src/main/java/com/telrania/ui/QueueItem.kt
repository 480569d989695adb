/*
 * Renders one queue row from the JSON entry at index. Its nested "song" object becomes a Song
 * shown by SongLabel, above Play, Up, Down and Remove buttons in a horizontally scrolling row.
 * Each click action is remembered against its listed keys and rebuilt only when one of them
 * changes.
 */
package com.telrania.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import org.json.JSONObject

/** One queue row: label, then Play / Up / Down / Remove in a horizontally scrolling row. */
@Composable
internal fun LazyItemScope.QueueItem(
    items: List<JSONObject>,
    index: Int,
    notify: () -> Unit,
    repo: BossRepository,
) {
    // index must be a valid index into items, or this throws IndexOutOfBoundsException.
    val entry = items[index]
    // Throws JSONException if the entry has no "song" object.
    val song = Song(entry.getJSONObject("song"))
    Column(Modifier.padding(vertical = 8.dp)) {
        SongLabel(song)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Only Play receives notify, and it is also keyed on song and entry, so replacing any
            // of its four keys yields a fresh action.
            val play = remember(notify, repo, song, entry) { PlayAndRemoveAction(notify, repo, song, entry) }
            BossButton("Play", onClick = play)
            val up = remember(repo, entry) { MoveUpAction(repo, entry) }
            BossButton("Up", onClick = up)
            val down = remember(repo, entry) { MoveDownAction(repo, entry) }
            BossButton("Down", onClick = down)
            val remove = remember(repo, entry) { RemoveQueueItemAction(repo, entry) }
            BossButton("Remove", onClick = remove)
        }
    }
}
