/*
 * Disconnects only if the failed preparation still belongs to the current session.
 */
package com.telrania.cast

internal suspend fun disconnectIfCurrent(generation: Long, error: Exception) { if (CastController.currentGeneration == generation) CastController.disconnect("Cast preparation failed: ${error.message}") }
