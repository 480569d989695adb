/*
 * Loads media on the TV only while the preparing session is still current.
 */
package com.telrania.cast

internal suspend fun loadIfCurrent(generation: Long) { if (CastController.currentGeneration == generation) CastController.load() }
