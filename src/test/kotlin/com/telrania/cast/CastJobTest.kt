/*
 * Drives one Cast session end to end against a simulated TV: a scanned song, a Cast button click,
 * the TV pulling the live HLS stream, transport commands mirrored on the TV, a lost network, a
 * disconnect and a takeover by another sender. Each step polls shared singletons (CastController,
 * BossRepository and the nearby CastDevice) through until and wait. These advance the main looper,
 * run the service stub and give background threads real time. The steps must run in this order,
 * because each relies on the session state the step before it left.
 */
package com.telrania.cast

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.DocumentsContract
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastButtonFactory
import com.telrania.device.CastPhone
import com.telrania.device.Services
import com.telrania.playback.BossRepository
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastJobTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }

    /** Runs the main looper (its clock keeping pace), services and background threads until [done], at most [ms]. */
    private fun until(ms: Long = 30_000, done: () -> Boolean): Boolean {
        // The limit is wall time, not looper time. Each pass advances the main looper's clock by
        // 10 ms and runs the services before checking, then sleeps 10 ms so worker threads can
        // make progress.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Services.run()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * On a timeout, the failure message carries the Cast diagnostics and the repository state,
     * which shows where the session stalled.
     */
    private fun wait(ms: Long = 30_000, done: () -> Boolean) { val ok = until(ms, done); assertTrue(CastController.diagnostics() + "\n" + RuntimeEnvironment.getApplication().let { BossRepository.get(it).state.value }, ok) }

    /**
     * The nearby TV is a static field, so clearing it keeps later tests from finding this one.
     */
    @After fun off() { CastDevice.nearby = null }

    @Test fun songCastsToTheTvAndComesBack() {
        val wifi = CastPhone.install(app)
        val tv = CastDevice("Living Room TV").also { CastDevice.nearby = it }
        val repo = BossRepository.get(app)
        wait { repo.state.value.ready }
        // The song file holds 16,000 zero bytes, and the LRC beside it shares its base name.
        File(app.getExternalFilesDir(null), "TelraNia/Personal/songs").apply { mkdirs() }.let {
            File(it, "Ana Lua - Blue Night.mp3").writeBytes(ByteArray(16_000))
            File(it, "Ana Lua - Blue Night.lrc").writeText("[00:01.00]Blue night\n[00:03.00]Falls")
        }
        // The tree URI names the app's own library authority and the folder just written, so the
        // scan reads these files.
        repo.addSongFolder(DocumentsContract.buildTreeDocumentUri("${app.packageName}.library", "root/Personal/songs"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(repo.state.value.toString(), until { repo.state.value.songs.size == 1 })

        CastController.attach(app, repo)
        assertTrue(CastController.state.value.available)
        val button = MediaRouteButton(app).also { CastButtonFactory.setUpMediaRouteButton(app, it) }
        button.performClick()
        // The acknowledgement alone is not enough: the TV must also report PLAYING.
        wait { CastController.acknowledged && tv.status()?.playerState == MediaStatus.PLAYER_STATE_PLAYING }
        // The TV must have requested the playlist, the init segment and the first media segment,
        // which shows it actually pulled the stream.
        assertTrue(tv.fetched.toString(), tv.fetched.containsAll(listOf("stream.m3u8", "stream.init.mp4", "stream.0.m4s")))
        assertSame(CastController, repo.remoteOutput)

        repo.play(repo.state.value.songs.single())
        // A position over 300 ms shows that the clock is moving, not only that the status string
        // changed.
        wait { repo.state.value.status == "playing" && repo.state.value.position > 300 }
        repo.transport("pause")
        wait { tv.status()?.playerState == MediaStatus.PLAYER_STATE_PAUSED && repo.state.value.status == "paused" }
        repo.transport("resume")
        wait { tv.status()?.playerState == MediaStatus.PLAYER_STATE_PLAYING }

        // Reports the network returned by install as lost to every registered callback.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(wifi) }
        wait { CastController.controlSuspended && "suspended" in CastController.state.value.message }
        // Suspension must end by itself: control has to come back without further action.
        wait { !CastController.controlSuspended }

        CastController.disconnect()
        // After the disconnect the song keeps playing locally, the repository no longer routes to
        // the TV and the TV is idle.
        wait { repo.remoteOutput == null && tv.status() == null && repo.state.value.status == "playing" }

        button.performClick()
        wait { CastController.acknowledged }
        // A different playlist on the same server, loaded from the TV side, is what counts as
        // another sender, and the controller must give up its session.
        val other = CastController.assets!!.url().replace("stream.m3u8", "other.m3u8")
        tv.load(MediaLoadRequestData.Builder().setMediaInfo(MediaInfo.Builder(other).build()).build()) {}
        wait { !CastController.state.value.active }
        assertEquals("Another sender replaced TelraNia on the TV", CastController.state.value.message)
    }
}
