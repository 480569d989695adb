/*
 * A no-argument callback that queues its captured song in the repository when run.
 */
package com.telrania.ui

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

internal class EnqueueSongAction(
    private val repo: BossRepository,
    private val song: Song,
) : Function0<Unit> {
    override fun invoke() {
        repo.queue(song)
    }

}
