/*
 * Callback that runs notify first and then asks the repository to play the captured song.
 */
package com.telrania.ui

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

internal class PlaySongAction(
    private val notify: Function0<Unit>,
    private val repo: BossRepository,
    private val song: Song,
) : Function0<Unit> {
    override fun invoke() {
        notify()
        repo.play(song)
    }

}
