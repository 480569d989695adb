/*
 * Draws the row for one lazy-list index: takes that song, builds play and queue callbacks and
 * passes them to SongRow.
 */
package com.telrania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telrania.domain.Song
import com.telrania.playback.BossRepository

internal class SongItemContent(
    private val items: List<Song>,
    private val notify: Function0<Unit>,
    private val repo: BossRepository,
) {
  @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items.
        val song = items[index]
        // Kept across recompositions and rebuilt only when notify, repo or song changes.
        val onPlay = remember(notify, repo, song) {
            PlaySongAction(notify, repo, song)
        }
        val onQueue = remember(repo, song) {
            QueueSongAction(repo, song)
        }
        SongRow(song, onPlay, onQueue)
    }

}
