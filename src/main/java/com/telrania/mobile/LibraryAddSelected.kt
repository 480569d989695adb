/*
 * Queues a batch of songs on the IO dispatcher and clears the selection only if queueSelected
 * returns true. The adding flag is reset in finally, so it clears even when queueing throws.
 */
package com.telrania.mobile

import androidx.compose.runtime.MutableState

import com.telrania.domain.Song
import com.telrania.playback.BossRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addSelectedBatch(
    repo: BossRepository,
    batch: List<Song>,
    root: String,
    selected: MutableState<ArrayList<Long>>,
    adding: MutableState<Boolean>
) { try { if (withContext(Dispatchers.IO) { repo.queueSelected(batch, root) }) setLibrarySelected(selected, arrayListOf()) } finally { setLibraryAdding(adding, false) } }
