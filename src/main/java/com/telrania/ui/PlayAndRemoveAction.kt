/*
 * Callback that runs notify, plays the song, then removes its queue entry.
 */
package com.telrania.ui

import com.telrania.domain.Song
import com.telrania.playback.BossRepository
import org.json.JSONObject

internal class PlayAndRemoveAction(
    private val notify: Function0<Unit>,
    private val repo: BossRepository,
    private val song: Song,
    private val item: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
        notify()
        repo.play(song)
        // getLong throws if queue_id is absent, and by then play was already called.
        repo.remove(item.getLong("queue_id"))
    }

}
