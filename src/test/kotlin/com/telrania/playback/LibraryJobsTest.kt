/*
 * Checks library scanning, search and SoundFont handling through BossRepository, with no screen
 * involved. folder writes files into the app's external files and returns a tree URI under the
 * app's library authority. addSongFolder or addFontFolder then scans that URI. find runs a search
 * and waits until searching ends. Services.until drives the background work and returns whether
 * the condition held, and every wait asserts that result.
 */
package com.telrania.playback

import android.content.Intent
import android.provider.DocumentsContract
import com.telrania.device.Services
import com.telrania.domain.Engine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * Because it is lazy, the first use also waits for the repository to report ready.
     */
    private val repo by lazy { BossRepository.get(app).also { r -> assertTrue(Services.until { r.state.value.ready }) } }
    private val s get() = repo.state.value

    /**
     * Names may include subfolders, and parent folders are created for them.
     */
    private fun folder(kind: String, vararg files: Pair<String, ByteArray>) =
        File(app.getExternalFilesDir(null), "TelraNia/Personal/$kind").also { dir ->
            files.forEach { (name, bytes) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
        }.let { DocumentsContract.buildTreeDocumentUri("${app.packageName}.library", "root/Personal/$kind") }

    private fun find(query: String, filter: String = "all", offset: Int = 0, field: String = "all"): List<String> {
        repo.search(query, filter, offset, field)
        // The result is read only after searching clears, so songs reflects this query.
        assertTrue(Services.until { !s.searching })
        return s.songs.map { it.title }
    }

    @Test fun addedSongsFolderIsScannedAndSearchable() {
        // A hundred one-byte files push the library past one page.
        val crowd = (1..100).map { "Crowd - Chorus $it.ogg" to ByteArray(1) }.toTypedArray()
        repo.addSongFolder(folder("songs",
            "Ana Lua - Blue Night.mp3" to ByteArray(64),
            "Ana Lua - Blue Night.lrc" to "[00:01.00]Blue night".toByteArray(),
            "old/Rio Band - Sun Dance.mid" to ByteArray(500),
            "notes.txt" to ByteArray(3),
            *crowd,
        ), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(Services.until(20_000) { s.message.startsWith("Scan complete") && !s.searching })
        // The 104 files give 102 songs: the MP3, the MIDI in the old subfolder and the 100 OGGs.
        // The LRC and notes.txt are not songs.
        assertEquals("Scan complete: 102 songs", s.message)
        // A page holds 100 songs, so the first page is full with more to come, and offset 100
        // returns the last 2.
        assertEquals(100 to true, s.songs.size to s.hasMore)
        assertEquals(2 to false, find("", offset = 100).size to s.hasMore)
        assertEquals(listOf("Sun Dance"), find("sun"))
        // field limits what is matched: "blue" appears only in a title and "ana" only in an
        // artist.
        assertEquals(emptyList<String>(), find("blue", field = "artist"))
        assertEquals(listOf("Blue Night"), find("ana", field = "artist"))
        val night = s.songs.single()
        // The lyric link is a URI with the space encoded.
        assertTrue(night.json.getString("lrc").endsWith("Blue%20Night.lrc"))
        assertEquals("Blue Night", find(night.code.toString(), field = "code").first())
        assertEquals(listOf("Sun Dance"), find("", filter = "midi"))
        // The recorded filter returns a full page of 100.
        assertEquals(100, find("", filter = "recorded").size)
    }

    @Test fun soundFontFolderListsFontsAndMidiPlaysWithTheSelectedOne() {
        repo.addSongFolder(folder("songs", "Rio Band - Sun Dance.mid" to ByteArray(500)), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertTrue(Services.until(20_000) { s.songs.size == 1 })
        repo.play(s.songs[0])
        // Without a font, a MIDI song fails during preparation with a prompt to choose one.
        assertTrue(Services.until(20_000) { s.status == "error" })
        assertEquals("Choose a SoundFont to play MIDI songs", s.message)
        // After a failed play nothing is prepared, so resume and, after a second failure, seek
        // both report that.
        repo.transport("resume")
        assertTrue(Services.until { s.message == "No song prepared" })
        repo.play(s.songs[0])
        assertTrue(Services.until(20_000) { s.message == "Choose a SoundFont to play MIDI songs" })
        repo.seek(10_000.0)
        assertTrue(Services.until { s.message == "No song prepared" })

        // Only the two .sf2 files become fonts: read.me is skipped and the list is sorted by name.
        repo.addFontFolder(folder("sf2", "Piano.sf2" to ByteArray(12), "Organ.sf2" to ByteArray(12), "read.me" to ByteArray(1)), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The folder also selects a font by itself.
        assertTrue(Services.until(20_000) { s.fonts.size == 2 && s.font != null })
        assertEquals(listOf("Organ.sf2", "Piano.sf2"), s.fonts.map { it.name })
        val piano = s.fonts[1].uri.toString()
        repo.font(piano)
        assertTrue(Services.until { s.font == piano })
        // The choice reaches the engine's settings as soundfont, and the same song now plays.
        assertEquals(piano, Engine.settings().getString("soundfont"))
        repo.play(s.songs[0])
        assertTrue(Services.until(20_000) { s.status == "playing" })
    }

    @Test fun scanIsCancelledFromTheNotificationAction() {
        // A thousand files keep the scan running long enough for the cancel to take effect.
        val many = (1..1000).map { "Crowd - Chorus $it.mp3" to ByteArray(1) }.toTypedArray()
        repo.addSongFolder(folder("songs", *many), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // One run starts the scan service, so its foreground notification exists.
        Services.run()
        val scan = Services.get(LibraryScanService::class.java)!!
        // Fires the notification's Cancel action, as the user would.
        shadowOf(scan).lastForegroundNotification.actions.single { it.title == "Cancel" }.actionIntent.send()
        assertTrue(Services.until { Services.get(LibraryScanService::class.java) == null && !s.searching })
        assertEquals("Scan cancelled", s.message)
        // Nothing from the cancelled scan remains searchable.
        assertEquals(0, Engine.search("").length())
    }
}
