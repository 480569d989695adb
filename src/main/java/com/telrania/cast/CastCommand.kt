/*
 * Sends one play or pause command to the TV within 15 seconds and disconnects the session if it
 * fails.
 */
package com.telrania.cast

import kotlinx.coroutines.withTimeout

internal suspend fun castCommand(action: String) {
    check(!CastController.controlSuspended) { "TV control is reconnecting; try again shortly" }
    val generation = CastController.currentGeneration; val client = checkNotNull(CastController.remote) { "Cast disconnected" }
    try { withTimeout(15_000) { sendCommand(action, client, generation) } } catch (error: Exception) {
        // Only the session that sent the command is torn down; a newer generation or a reconnect
        // in progress is left alone.
        if (CastController.currentGeneration == generation && !CastController.controlSuspended) CastController.disconnect("TV $action failed: ${error.message}")
        throw error
    }
}
