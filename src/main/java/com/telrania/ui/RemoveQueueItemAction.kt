/*
 * Callback that removes the captured queue entry from the repository using its queue_id field.
 */
package com.telrania.ui

import com.telrania.playback.BossRepository
import org.json.JSONObject

internal class RemoveQueueItemAction(
    private val repo: BossRepository,
    private val item: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
        repo.remove(item.getLong("queue_id"))
    }

}
