/*
 * Exercises the phone app only through MainActivity's screen. Each test finds controls by visible
 * text or label, taps and types, then waits on BossRepository state or on the screen. open
 * installs the keystore and Cast stubs before building the activity and waits until the repository
 * is ready. until advances the looper's clock, runs the service stub and gives threads real time.
 * Most tests first fill the library through songs; the Cast, TV remote and default-library tests
 * also rely on singletons that live beyond the activity.
 */
package com.telrania.mobile

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import com.google.android.gms.cast.CastDevice
import com.telrania.cast.CastController
import com.telrania.device.Keystore
import com.telrania.device.Services
import com.telrania.device.CastPhone
import com.telrania.device.tvAddress
import com.telrania.device.nodes
import com.telrania.device.reach
import com.telrania.device.screenText
import com.telrania.device.tap
import com.telrania.device.type
import com.telrania.playback.BossRepository
import com.telrania.playback.ProtectedSetupState
import com.telrania.remote.TvRemoteServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job of the phone app, done through MainActivity's screen as a user does it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Both are read again on each use, so a test always sees the current state rather than a
     * snapshot.
     */
    private val repo get() = BossRepository.get(activity)
    private val state get() = repo.state.value

    @Before fun open() {
        Keystore.install()
        CastPhone.install(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { state.ready }
    }

    /**
     * Clears the static nearby TV that castsToTheTv sets.
     */
    @After fun off() { CastDevice.nearby = null }

    // Lets the app's clock and threads run until done holds, then the screen catch up.
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // A timeout fails with everything on screen plus the current state, which shows what
            // was missing.
            check(System.currentTimeMillis() < end) { "Timed out on:\n${activity.screenText()}\n$state" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Services.run()
        }
        // Three extra 20 ms passes let the views redraw from state that changed during the last
        // pass.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun shows(text: String) = activity.nodes().any { it.text.contains(text) }
    /**
     * When the text is not already shown, reach is called before checking again; its result is
     * ignored.
     */
    private fun see(text: String) = until { shows(text) || activity.reach(text).let { shows(text) } }
    /**
     * until { true } returns at once but still runs the three redraw passes, so the next lookup
     * sees the screen that the tap produced.
     */
    private fun tap(text: String) { see(text); activity.tap(text); until { true } }
    private fun type(label: String, text: String) { see(label); activity.type(label, text); until { true } }

    /**
     * Writes each file as text under the folder for that kind, creating parent folders first.
     */
    private fun folder(kind: String, vararg files: Pair<String, String>) = files.forEach { (name, text) ->
        File(activity.getExternalFilesDir(null), "TelraNia/Personal/$kind/$name").apply { parentFile!!.mkdirs() }.writeText(text)
    }

    // The library as a user fills it: files in the app-owned songs folder, added from Settings.
    private fun songs() {
        // Four files give three songs: the LRC holds lyrics for Blue Night, while the MIDI file
        // counts as a song.
        folder("songs", "Ana Lua - Blue Night.mp3" to "A".repeat(5000), "Ana Lua - Blue Night.lrc" to "[00:00.50]Blue night\n[00:04.00]Falls",
            "Rio Band - Sun Dance.mp3" to "A".repeat(5000), "Rio Band - Rain Song.mid" to "M".repeat(500))
        tap("Settings"); tap("Add songs folder"); tap("Use this folder")
        // Waiting on both the message and the count rules out an earlier, partial result.
        until { state.message.startsWith("Scan complete") && state.songs.size == 3 }
        tap("Library")
    }

    @Test fun opensOnTheLibrary() {
        see("Download the default library or add a songs folder in Settings.")
        listOf("Queue", "History", "Stage", "Settings", "TV Remote").forEach { see(it) }
    }

    @Test fun addsAnAppOwnedSongsFolderAndScansIt() {
        songs()
        see("Blue Night"); see("Sun Dance"); see("Rain Song")
    }

    @Test fun searchesFiltersAndPages() {
        songs()
        type("Search title, artist, or code", "rio")
        // "rio" matches the artist Rio Band, so both of its songs appear and Blue Night does not.
        until { !state.searching && state.songs.map { it.title }.toSet() == setOf("Sun Dance", "Rain Song") }
        tap("MIDI")
        until { !state.searching && state.songs.map { it.title } == listOf("Rain Song") }
        // The filtered-out song must also be gone from the screen, not only from the state.
        assertTrue(!shows("Sun Dance"))
    }

    @Test fun addsSelectedSongsToTheQueue() {
        songs()
        tap("Select Blue Night"); tap("Select Rain Song")
        tap("Add 2 selected to queue")
        until { state.queue.size == 2 }
        tap("Queue"); see("Blue Night"); see("Rain Song")
    }

    @Test fun playsWithLyricsOnTheStageAndTransport() {
        songs()
        tap("Play Blue Night")
        until { state.status == "playing" }
        tap("Stage"); see("Blue night")
        tap("Pause"); until { state.status == "paused" }
        tap("Resume"); until { state.status == "playing" }
        tap("Stop"); until { state.current == null }
    }

    @Test fun queueRowsSingPrioritizeMoveAndRemove() {
        songs()
        listOf("Blue Night", "Sun Dance", "Rain Song").forEachIndexed { i, title -> tap("Queue $title"); until { state.queue.size == i + 1 } }
        tap("Queue")
        val titles = { state.queue.map { it.getJSONObject("song").getString("title") } }
        // Down moves Blue Night below Sun Dance.
        activity.tap("Down"); until { titles() == listOf("Sun Dance", "Blue Night", "Rain Song") }
        activity.tap("Priority", 3)
        // Priority moves Rain Song from last place to the front.
        until { titles() == listOf("Rain Song", "Sun Dance", "Blue Night") }
        // Remove drops the front row, Rain Song. Singer then starts Sun Dance and takes it off the
        // queue.
        activity.tap("Remove"); until { titles() == listOf("Sun Dance", "Blue Night") }
        activity.tap("Singer"); until { state.current?.title == "Sun Dance" && titles() == listOf("Blue Night") }
    }

    @Test fun historyRowQueuesAgain() {
        songs()
        tap("Play Sun Dance"); until { state.status == "playing" }
        // Next on a playing song records it in the history as skipped.
        tap("Next"); until { state.history.isNotEmpty() }
        tap("History"); see("Sun Dance"); see("skipped")
        tap("Queue again"); until { state.queue.size == 1 }
    }

    @Test fun stepsAPlaybackSetting() {
        tap("Settings")
        tap("Increase Master gain")
        // One step lifts the gain to 0.65, and the screen shows it as 65%.
        until { state.settings.gain == 0.65 }
        see("Master gain. Current value: 65%.")
    }

    @Test fun picksASoundFont() {
        // Each file holds only a short RIFF text with sfbk, which is enough for both to be listed
        // as fonts.
        folder("sf2", "Warm Piano.sf2" to "RIFF....sfbk", "Bright Organ.sf2" to "RIFF....sfbk")
        tap("Settings"); tap("Add SoundFont folder"); tap("Use this folder")
        // Adding the folder also selects one of the fonts.
        until { state.fonts.size == 2 && state.font != null }
        val other = state.fonts.first { it.uri.toString() != state.font }
        // Opens the picker by tapping the current font's name, then picks the other font.
        tap(state.fonts.first { it.uri.toString() == state.font }.name); tap(other.name)
        until { state.font == other.uri.toString() }
        see(other.name)
    }

    @Test fun defaultLibraryNeedsTheTermsAndShowsWhySetupFailed() {
        // The setup object outlives each test's application: start from a fresh process's state.
        DefaultLibrarySetup.state.value = ProtectedSetupState()
        // The download goes through the terms, and Agree and download stays disabled until the
        // checkbox is ticked.
        tap("Settings"); tap("Download default library")
        see("Terms and Conditions")
        assertTrue(activity.nodes().first { it.text == "Agree and download" }.let { !it.enabled })
        tap("I have read and agree"); tap("Agree and download")
        // Setup is expected to end in failure here. The screen then names the host it tried and
        // offers Retry setup.
        until { !DefaultLibrarySetup.state.value.active && DefaultLibrarySetup.state.value.phase == "Setup failed" }
        see("activation.karaoke-host.example"); see("Retry setup")
    }

    @Test fun checksForAnAppUpdate() {
        // The update check is expected to fail, which shows Could not check.
        tap("Settings"); see("Installed: 1.0"); tap("Check for app update")
        see("Could not check")
    }

    @Test fun castsToTheTv() {
        CastDevice.nearby = CastDevice("Living room TV")
        songs()
        // The session counts as started once the TV has acknowledged it.
        tap("Cast"); until { CastController.acknowledged }
        tap("Play Blue Night"); until { state.status == "playing" && CastController.state.value.active }
        // Both buttons are tapped while the session is active, and the clipboard must then start
        // with the report title.
        tap("Apply to TV")
        tap("Copy Cast report")
        assertTrue(activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.startsWith("TelraNia Cast report"))
        tap("Disconnect"); until { !CastController.state.value.active }
    }

    @Test fun pairsWithTheTvAndQueuesOnIt() {
        songs()
        // The TV remote server runs in this process. It is enabled before the phone screen
        // connects and disabled in finally, so it does not outlive the test.
        val tv = TvRemoteServer.get(activity, repo).apply { enable() }
        try {
            until { tv.state.value.enabled }
            tap("TV Remote")
            // tvAddress gives the address to type. The fingerprint is read and confirmed before
            // pairing.
            type("TV address", tvAddress(activity)); tap("Read fingerprint")
            tap("Fingerprint matches")
            // newCode issues a fresh code for the phone to type. The TV then sees a pending phone,
            // and approve admits it.
            tv.newCode()
            type("Pairing code", tv.state.value.code); tap("Pair")
            until { tv.state.value.pendingPhone.isNotEmpty() }
            tv.approve()
            see("Search TV")
            type("Search TV", "sun"); tap("Search")
            see("Sun Dance"); activity.tap("Queue", 2)
            // Queuing from the TV's search results puts Sun Dance into the phone's own queue.
            until { state.queue.map { it.getJSONObject("song").getString("title") } == listOf("Sun Dance") }
        } finally { tv.disable() }
    }
}
