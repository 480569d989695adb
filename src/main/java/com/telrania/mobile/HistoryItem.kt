/*
 * Renders one history row in a lazy list. For a given index it reads that entry's JSON, builds a
 * Song from its "song" object, and checks whether the library already holds a song with the same
 * id. It then passes the result, with the shared selection and adding state, to HistorySongContent
 * inside a full-width card.
 */
package com.telrania.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

import org.json.JSONObject

internal class HistoryItem(
    private val items: List<JSONObject>,
    private val availableSongs: List<Song>,
    private val repo: BossRepository,
    private val selected: MutableState<ArrayList<Long>>,
    private val adding: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // getJSONObject throws if the entry has no "song" object, so every history entry must
        // carry one.
        val song = Song(item.getJSONObject("song"))
        // Scans the whole library for each row; owned is true when any available song has the same
        // id.
        val owned = availableSongs.any { available -> available.id == song.id }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            shape = CardShape,
            color = PanelColor
        ) {
            HistorySongContent(repo, song, owned, selected, adding, item)
        }
    }
}
