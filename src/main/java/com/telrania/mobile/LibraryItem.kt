/*
 * Renders one library row as a SongCard. The checkbox reflects whether the song's id is in the
 * shared selection and is disabled while an add is in progress. The toggle, play and queue
 * callbacks are remembered per song, so recomposition reuses them instead of creating new lambdas.
 */
package com.telrania.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

internal class LibraryItem(
    private val items: List<Song>,
    private val selected: MutableState<ArrayList<Long>>,
    private val play: (Song) -> Unit,
    private val repo: BossRepository,
    private val adding: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        val checked = librarySelected(selected).contains(song.id)
        val locked = libraryAdding(adding)
        val onCheckedChange = remember(selected, song) {
            { value: Boolean ->
                val current = librarySelected(selected)
                // Using distinct means checking an already selected song leaves a single copy of
                // its id.
                val next = if (value) (current + song.id).distinct()
                else current.filterNot { id -> id == song.id }
                setLibrarySelected(selected, ArrayList(next))
            }
        }
        val onPlay = remember(play, song) { { play(song) } }
        val onQueue = remember(repo, song) { { repo.queue(song) } }
        SongCard(song, checked, !locked, onCheckedChange, onPlay, onQueue)
    }
}
