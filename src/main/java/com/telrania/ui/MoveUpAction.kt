/*
 * Callback passing the entry's queue_id and an offset of -1 to the repository's move.
 */
package com.telrania.ui

import com.telrania.playback.BossRepository
import org.json.JSONObject

internal class MoveUpAction(
    private val repo: BossRepository,
    private val item: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
        repo.move(item.getLong("queue_id"), -1)
    }

}
