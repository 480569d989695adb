/*
 * A callback that runs notify first, then plays the song and removes its queue entry by id.
 * Removal happens only if play returns without throwing.
 */
package com.telrania.mobile

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

internal class QueuePlayAndRemove(
    private val notify: () -> Unit,
    private val repo: BossRepository,
    private val song: Song,
    private val id: Long
) : () -> Unit {
    override fun invoke() {
        notify()
        repo.play(song).also {
            repo.remove(id)
        }
    }
}
