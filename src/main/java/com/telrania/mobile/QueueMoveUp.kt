/*
 * A callback that asks the repository to move queue entry id by an offset of -1.
 */
package com.telrania.mobile

import com.telrania.playback.BossRepository

internal class QueueMoveUp(
    private val repo: BossRepository,
    private val id: Long
) : () -> Unit {
    override fun invoke() {
        repo.move(id, -1)
    }
}
