/*
 * Checks playback, the queue and settings through BossRepository. The playback position follows
 * the main looper's clock, so advance makes positions and lyric lines exact to check. library
 * writes three songs and one LRC, scans them and returns them by title. stageModel turns the state
 * into lines of fragments, and line reads the first of them.
 */
package com.telrania.playback

import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import com.telrania.device.Services
import com.telrania.domain.Engine
import com.telrania.domain.PlaybackSettings
import com.telrania.domain.Song
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val repo by lazy { BossRepository.get(app) }
    private val s get() = repo.state.value

    /** A scanned songs folder: a 6 s song with two lyric lines, a 1 ms song and a 10 s song. */
    private fun library(): Map<String, Song> {
        val dir = File(app.getExternalFilesDir(null), "TelraNia/Personal/songs").apply { mkdirs() }
        File(dir, "Ana Lua - Blue Night.mp3").writeBytes(ByteArray(64_000))
        // The second line carries word times, which give two fragments that join to "Falls down".
        File(dir, "Ana Lua - Blue Night.lrc").writeText("[00:01.00]Blue night\n[00:03.00]<00:03.00>Falls <00:04.00>down")
        File(dir, "Rio - Short.mp3").writeBytes(ByteArray(16))
        File(dir, "Kai - Long.ogg").writeBytes(ByteArray(160_000))
        assertTrue(Services.until { s.ready })
        repo.addSongFolder(DocumentsContract.buildTreeDocumentUri("${app.packageName}.library", "root/Personal/songs"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(Services.until { s.songs.size == 3 })
        return s.songs.associateBy { it.title }
    }

    /**
     * Moves only the main looper's clock, and playback position follows it.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun line() = stageModel(s).lines.first().fragments.joinToString("") { it.text }
    private fun titles() = s.queue.map { it.getJSONObject("song").getString("title") }
    /**
     * Returns the queue_id of the first entry with that title, which is the key that move,
     * prioritize and remove take.
     */
    private fun id(title: String) = s.queue.first { it.getJSONObject("song").getString("title") == title }.getLong("queue_id")

    @Test fun songPlaysWithLyricsAndTransport() {
        val song = library().getValue("Blue Night")
        val seen = mutableListOf<String>()
        // Collects every status emitted on the main thread until the job is cancelled.
        val watch = CoroutineScope(Dispatchers.Main).launch { repo.state.collect { seen += it.status } }
        repo.play(song)
        assertTrue(Services.until { s.status == "playing" })
        watch.cancel()
        // Dropping standby and repeats leaves the order preparing, then playing.
        assertEquals(listOf("preparing", "playing"), seen.filter { it != "standby" }.distinct())
        assertNotNull(Services.get(PlaybackService::class.java))
        // Playback starts on the first line, with no subtitle.
        assertEquals("Blue night" to "", line() to stageModel(s).subtitle)
        advance(3_500)
        assertEquals(3_500.0, s.position, 100.0)
        // At 3.5 s playback has passed the second line's start at 3 s.
        assertEquals("Falls down", line())
        repo.transport("pause"); advance(1_000)
        // While paused, the clock moves but the position stays at exactly 3,500.
        assertEquals("paused" to 3_500.0, s.status to s.position)
        // toggle resumes, and this seek is relative: 3,500 − 2,000 = 1,500, plus 1,000 ms of
        // playing gives 2,500.
        repo.transport("toggle"); repo.seek(-2_000.0); advance(1_000)
        assertEquals("playing", s.status)
        assertEquals(2_500.0, s.position, 100.0)
        repo.transport("stop")
        assertTrue(Services.until { Services.get(PlaybackService::class.java) == null })
        // Stopping ends the playback service, clears the song and the session, and logs the
        // outcome as stopped.
        assertEquals(null to false, s.current to s.sessionActive)
        assertEquals("stopped", s.history.first().getString("outcome"))
    }

    @Test fun queueOrdersSongsAndFeedsPlaybackAndHistory() {
        val songs = library()
        listOf("Short", "Long", "Blue Night").forEach { repo.queue(songs.getValue(it)) }
        assertTrue(Services.until { s.queue.size == 3 })
        // A move of −1 takes Blue Night one place toward the front: Short, Blue Night, Long.
        repo.move(id("Blue Night"), -1)
        assertTrue(Services.until { titles() == listOf("Short", "Blue Night", "Long") })
        // prioritize moves Long to the front from any position.
        repo.prioritize(id("Long"))
        assertTrue(Services.until { titles() == listOf("Long", "Short", "Blue Night") })
        repo.remove(id("Blue Night"))
        assertTrue(Services.until { titles() == listOf("Long", "Short") })
        // With nothing playing, next starts the front of the queue and takes it off; the second
        // next skips Long.
        repo.next()
        assertTrue(Services.until { s.current?.title == "Long" && s.status == "playing" })
        repo.next()
        assertTrue(Services.until { s.current?.title == "Short" && s.status == "playing" })
        // Short lasts 1 ms, so 200 ms finishes it, and with the queue empty the session ends.
        advance(200)
        assertTrue(Services.until { s.current == null && !s.sessionActive })
        // History lists the newest first: Short completed, then Long skipped.
        assertEquals(listOf("Short" to "completed", "Long" to "skipped"),
            s.history.map { it.getJSONObject("song").getString("title") to it.getString("outcome") })
        assertEquals("Queue finished", s.message)
    }

    @Test fun settingsReachTheEngineAndItsClock() {
        repo.play(library().getValue("Long"))
        assertTrue(Services.until { s.status == "playing" })
        // Fields not given keep their defaults, and key −2 reaches the engine as
        // transpose_semitones −2.
        repo.settings(PlaybackSettings(tempo = 1.5, key = -2))
        assertTrue(Services.until { s.settings.tempo == 1.5 })
        assertEquals(-2, Engine.settings().getInt("transpose_semitones"))
        advance(2_000)
        // At tempo 1.5, 2,000 ms of clock moves the position to about 3,000 ms.
        assertEquals(3_000.0, s.position, 150.0)
    }
}
