/*
 * When run, this no-argument callback adds its captured song to the repository's queue.
 */
package com.telrania.ui

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

internal class QueueSongAction(
    private val repo: BossRepository,
    private val song: Song,
) : Function0<Unit> {
    override fun invoke() {
        repo.queue(song)
    }

}
