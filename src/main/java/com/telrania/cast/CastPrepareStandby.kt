/*
 * Prepares the TV side of a new Cast session by pausing local playback and output, attaching the
 * controller to the repository, starting native casting with a standby clip, then marking the
 * controller ready and loading on the main thread. Generation checks after slow steps abandon work
 * once the session is superseded.
 */
package com.telrania.cast

import android.content.Context
import android.os.Build
import com.telrania.domain.Engine
import com.telrania.domain.Native
import com.telrania.domain.NativeOutput
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun prepareStandby(repo: BossRepository, generation: Long, context: Context, dir: File) {
    try {
        repo.transport("pause").join()
        NativeOutput.stop(); NativeOutput.capture(false, false)
        // Pausing and stopping can take time, so work stops here if the session changed in the
        // meantime.
        if (CastController.currentGeneration != generation) return
        repo.attachRemote(CastController)
        // The cached standby clip is only reused on the device build that produced it.
        val cacheDir = File(context.cacheDir, "cast-standby-v2").apply { mkdirs() }
        val stamp = File(cacheDir, "device.txt"); val cached = File(cacheDir, "standby.mp4")
        // Any failure while reading the cached clip or initialising from it falls back to encoding
        // a new one.
        val cacheMatches = stamp.exists() && stamp.readText() == Build.FINGERPRINT && cached.exists() &&
            runCatching { Engine.unwrap(Native.castInit(cached.readBytes(), generation)) }.isSuccess
        if (!cacheMatches) {
            val fresh = File(dir, "standby.mp4")
            // The cancelled check lets encoding stop early once this session is superseded.
            PreparedMovieEncoder().encode(null, BossState(), fresh, cancelled = { CastController.currentGeneration != generation })
            if (CastController.currentGeneration != generation) return
            Engine.unwrap(Native.castInit(fresh.readBytes(), generation))
            check(fresh.renameTo(cached)) { "Cannot cache TV standby" }
            stamp.writeText(Build.FINGERPRINT)
        }
        if (CastController.currentGeneration != generation) return
        CastController.ready = true
        withContext(Dispatchers.Main) { loadIfCurrent(generation) }
    } catch (error: Exception) {
        withContext(Dispatchers.Main) { disconnectIfCurrent(generation, error) }
    }
}
