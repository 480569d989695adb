/*
 * Renders one queue entry as a card in a lazy list: the entry at the index is read as a JSON
 * object whose "song" object feeds SongInfo and whose "queue_id" is passed to every action button,
 * which call the repository directly or through action builders.
 */
package com.telrania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import org.json.JSONObject

// Queue item card: song info + actions.
class QueueItemContent(
    private val items: List<Any>,
    private val notify: () -> Unit,
    private val repository: BossRepository,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast fails if the entry is not a JSONObject, and the getters below throw
        // JSONException when a key is missing.
        val entry = items[index] as JSONObject
        val song = Song(entry.getJSONObject("song"))
        val queueId = entry.getLong("queue_id")
        Surface(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp), shape = CardShape, color = PanelColor) {
            Column(Modifier.padding(16.dp)) {
                SongInfo(song = song)
                // Horizontal scrolling keeps all four buttons reachable when the card is narrower
                // than their combined width.
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(onClick = playNowAction(notify, repository, song, queueId)) { Text("Singer") }
                    TextButton(onClick = prioritizeAction(repository, queueId)) { Text("Priority") }
                    // Passes a step of 1 with this queue id to move.
                    TextButton(onClick = { repository.move(queueId, 1) }) { Text("Down") }
                    TextButton(onClick = { repository.remove(queueId) }) { Text("Remove", color = DangerColor) }
                }
            }
        }
    }
}
