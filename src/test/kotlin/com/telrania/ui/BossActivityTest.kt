/*
 * Drives BossActivity through Robolectric and Compose semantics. It covers the brand overlay,
 * library search and filters, queue and history, settings, adding folders, and key input on phone
 * and TV shells. TestBossActivity supplies resources and keeps the choose callback from MainScreen
 * so a test can call it, and TvBossActivity only sets tv. start builds the activity, waits for the
 * repository and can seed and scan a personal songs folder. Each tap, type and press ends with
 * until, which pumps snapshot notifications, the main looper and Services until a condition holds,
 * so each action sees the screen the last one produced.
 */
package com.telrania.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import com.telrania.device.Services
import com.telrania.device.press as devicePress
import com.telrania.device.tap as deviceTap
import com.telrania.device.type as deviceType
import com.telrania.device.reach
import com.telrania.device.nodes
import com.telrania.device.screenText
import com.telrania.mobile.R
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState
import com.telrania.playback.DefaultLibraryTerms
import com.telrania.playback.ProtectedDefaultSetup
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Open so TvBossActivity can reuse these overrides.
 */
open class TestBossActivity : BossActivity() {
    override val splashArtwork get() = R.mipmap.ic_launcher_rhythm_foreground
    override val brandMic get() = R.drawable.brand_mic
    override val brandWordmark get() = R.drawable.brand_wordmark
    /**
     * Holds the choose from the most recent MainScreen call; it is an empty lambda until the
     * screen is first composed.
     */
    var choose: () -> Unit = {}
    /**
     * Records choose on each composition, then draws the normal screen.
     */
    @Composable override fun MainScreen(repo: BossRepository, state: BossState, choose: () -> Unit, notify: () -> Unit) {
        this.choose = choose
        super.MainScreen(repo, state, choose, notify)
    }
}

/**
 * The same shell with tv returning true.
 */
class TvBossActivity : TestBossActivity() { override val tv get() = true }

@RunWith(RobolectricTestRunner::class)
class BossActivityTest {
    private lateinit var activity: BossActivity
    /**
     * Read through the repository on each access, so it always reflects the latest state.
     */
    private val state get() = BossRepository.get(activity).state.value
    /**
     * Queue and history entries keep the title under song.title.
     */
    private fun titles(list: List<org.json.JSONObject>) = list.map { it.getJSONObject("song").getString("title") }

    /** Starts [type] with the personal songs folder holding [files] (a .lrc gets two timed lines). */
    private fun start(type: Class<out BossActivity>, vararg files: String) {
        activity = Robolectric.buildActivity(type).setup().get()
        until { state.ready }
        if (files.isEmpty()) return
        // Seeds the app's external files, which the repository then reaches through a tree URI
        // whose authority is the package name plus .library.
        val dir = File(activity.getExternalFilesDir(null), "TelraNia/Personal/songs").apply { mkdirs() }
        // A .lrc gets two lyric lines timed at 0 and 9 seconds, and every other file is a million
        // zero bytes.
        files.forEach { File(dir, it).writeBytes(if (it.endsWith(".lrc")) "[00:00.00]Sing the first line\n[00:09.00]And the second".toByteArray() else ByteArray(1_000_000)) }
        BossRepository.get(activity).addSongFolder(DocumentsContract.buildTreeDocumentUri("${activity.packageName}.library", "root/Personal/songs"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Waits until the scan is complete and searching has stopped, not just until it starts.
        until { state.message.startsWith("Scan complete") && !state.searching }
    }

    @Test fun `the main screen opens under the brand overlay, which fades once the library is ready`() {
        start(TestBossActivity::class.java)
        assertTrue(shows("TelraNia microphone"))
        // The overlay is still shown after 2 seconds and gone after 4.
        advance(2_000)
        assertTrue(shows("TelraNia microphone"))
        advance(2_000)
        assertFalse(shows("TelraNia microphone"))
        assertTrue(shows("Song Library"))
    }

    @Test fun `library search and filter chips drive the state, and a tapped row queues`() {
        start(TestBossActivity::class.java, "Ada - Alpha.mp3", "Bo - Beta.mp3", "Cy - Gamma.mid")
        type("Search title, artist, or code", "bet")
        // Waits for both the query and the filtered list; for example, "bet" leaves only Beta.
        until { state.query == "bet" && state.songs.map { it.title } == listOf("Beta") }
        type("Search title, artist, or code", "")
        tap("MIDI")
        // The MIDI chip leaves only the .mid song.
        until { state.filter == "midi" && state.songs.map { it.title } == listOf("Gamma") }
        // The selected chip shows a bullet before its label.
        assertTrue(shows("● MIDI"))
        tap("All")
        until { state.songs.size == 3 }
        tap("Alpha")
        until { titles(state.queue) == listOf("Alpha") }
    }

    @Test fun `queue priority, the current song's lyric on the stage, and queue again from history`() {
        start(TestBossActivity::class.java, "Ada - Alpha.mp3", "Ada - Alpha.lrc", "Bo - Beta.mp3")
        tap("Beta"); tap("Alpha")
        until { titles(state.queue) == listOf("Beta", "Alpha") }
        tap("Queue")
        // Several nodes read Priority; clicking the last one moves Alpha ahead of Beta.
        nodes("Priority").last().click()
        until { titles(state.queue) == listOf("Alpha", "Beta") }
        tap("Next")
        until { state.current?.title == "Alpha" && state.status == "playing" }
        tap("Stage")
        // The stage shows the first line from Alpha's .lrc while Alpha plays.
        assertTrue(shows("Sing the first line"))
        tap("Stop")
        // Stopping clears the current song and adds it to history.
        until { state.current == null && state.history.isNotEmpty() }
        tap("History")
        tap("Alpha")
        // Tapping Alpha in history queues it again after Beta, which was still queued.
        until { titles(state.queue) == listOf("Beta", "Alpha") }
    }

    @Test fun `settings - the app update check, the terms gate, the SoundFont picker and steppers that clamp`() {
        start(TestBossActivity::class.java)
        tap("Settings")
        // Waits for any check already running before tapping the button.
        until { !AppUpdates.state.value.checking }
        tap("Check for app update")
        until { !AppUpdates.state.value.checking }
        // Here the check is expected to fail, and its message must appear both in state and on
        // screen.
        assertTrue(AppUpdates.state.value.message, AppUpdates.state.value.message.startsWith("Could not check") && shows("Could not check"))

        tap("Download default library")
        assertTrue(shows("Terms and Conditions"))
        // Agree and download stays disabled until the agreement box is ticked.
        assertFalse(nodes("Agree and download").single().enabled)
        tap("Cancel")
        // Cancel closes the dialog without recording acceptance.
        assertFalse(shows("Terms and Conditions") || DefaultLibraryTerms.accepted(activity))
        tap("Download default library")
        tap("I have read and agree")
        val before = ProtectedDefaultSetup.state.value
        tap("Agree and download")
        assertTrue(DefaultLibraryTerms.accepted(activity))
        // Waits for the setup state to change and then end inactive.
        until { ProtectedDefaultSetup.state.value != before && !ProtectedDefaultSetup.state.value.active }

        val fonts = File(activity.getExternalFilesDir(null), "TelraNia/Personal/sf2").apply { mkdirs() }
        File(fonts, "One.sf2").writeBytes(ByteArray(100)); File(fonts, "Two.sf2").writeBytes(ByteArray(100))
        reveal("Add SoundFont folder")
        tap("Add SoundFont folder")
        tap("Use this folder")
        // Waits for both fonts to be found and one to be selected.
        until { state.fonts.size == 2 && state.font != null }
        val chosen = state.fonts.first { it.uri.toString() == state.font }
        val other = state.fonts.first { it != chosen }
        reveal(chosen.name)
        tap(chosen.name)
        // Clicks the last node named after the other font, choosing it from the opened list.
        nodes(other.name).last().click()
        until { state.font == other.uri.toString() }

        reveal("Increase MIDI melody channel")
        tap("Increase MIDI melody channel")
        // One increase moves the melody channel from 0 to 1.
        until { state.settings.melodyChannel == 1 }
        // Each tap is followed by its own catch-up, so two decreases from 1 test that the value
        // stops at 0.
        repeat(2) { tap("Decrease MIDI melody channel"); until { true } }
        until { state.settings.melodyChannel == 0 }
        tap("Increase Master gain")
        // One increase is expected to set master gain to 0.65.
        until { state.settings.gain == 0.65 }
    }

    @Test fun `choose adds a songs folder from the picker, or the app's own folder without one, and asks to notify`() {
        start(TestBossActivity::class.java)
        val activity = activity as TestBossActivity
        activity.choose()
        // With no picker app available, choose adds the app's own personal songs folder, whose URI
        // ends in the encoded Personal%2Fsongs.
        until { state.songFolders.singleOrNull()?.endsWith("Personal%2Fsongs") == true }
        // The same call also asks for notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Registering a resolver for the tree intent makes the next choose open the picker.
        shadowOf(activity.packageManager).addResolveInfoForIntent(picker, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.documentsui"; name = "Picker" } })
        activity.choose()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val music = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music")
        // Returns a Music folder from the picker with read permission granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(music).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        until { state.songFolders.size == 2 && music.toString() in state.songFolders }
    }

    @Test fun `media keys, digit keys and the code dialog in the main screen`() {
        start(TestBossActivity::class.java, "Ada - Alpha.mp3", "Bo - Beta.mp3")
        val beta = state.songs.first { it.title == "Beta" }
        type("Search title, artist, or code", "")
        // Offsets the key code from Key.Zero by the song code; for example, code 2 gives the 2
        // key. On the phone shell, that digit plays the song straight away.
        press(Key(Key.Zero.keyCode + beta.code))
        until { state.current?.title == "Beta" && state.status == "playing" }
        press(Key.MediaPlayPause)
        until { state.status == "paused" }
        tap("Alpha")
        until { state.queue.isNotEmpty() }
        // Next plays the queued Alpha, replacing the paused Beta.
        press(Key.MediaNext)
        until { state.current?.title == "Alpha" && state.status == "playing" }
        press(Key.MediaStop)
        until { state.current == null }
        tap("Code")
        type("Song code", "${beta.code}")
        tap("Find")
        // Finding a code plays the song and closes the Find song dialog.
        until { state.current?.title == "Beta" && !shows("Find song") }
    }

    @Test fun `the TV shell types digit keys into the search, finds a code and queues again`() {
        start(TvBossActivity::class.java, "Ada - Alpha.mp3", "Bo - Beta.mp3")
        val beta = state.songs.first { it.title == "Beta" }
        type("Search title, artist, or code", "")
        // On the TV shell, the same digit key types into the search instead of playing.
        press(Key(Key.Zero.keyCode + beta.code))
        until { state.query == "${beta.code}" && state.songs.map { it.title } == listOf("Beta") }
        tap("Find")
        "${beta.code}".forEach { tap("$it") }
        // More than one node reads Find; the last one confirms the code.
        nodes("Find").last().click()
        until { state.current?.title == "Beta" && state.status == "playing" }
        tap("Stop")
        until { state.history.isNotEmpty() }
        tap("History")
        // Queue again on the history row puts Beta back in the queue.
        tap("Queue again")
        until { titles(state.queue) == listOf("Beta") }
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that become due.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the app and the looper's clock run until [done], then lets the screen catch up. */
    private fun until(done: () -> Boolean) {
        // The 8-second limit is wall-clock time, separate from the looper time each step advances.
        val end = System.currentTimeMillis() + 8_000
        // Each step pushes Compose snapshot changes, moves the looper forward 20 ms, runs Services
        // work and sleeps briefly so other threads can proceed.
        fun step() { Snapshot.sendApplyNotifications(); advance(20); Services.run(); Thread.sleep(5) }
        do {
            step()
            // On timeout, the failure message carries both the state and the screen text.
            assertTrue(state.toString() + "\n" + activity.screenText(), System.currentTimeMillis() < end)
        } while (!done())
        // Two extra steps let the screen recompose after done turns true.
        repeat(2) { step() }
    }

    // Each action lets the screen catch up before the next one reads it.
    private fun tap(text: String) { activity.deviceTap(text); until { true } }
    private fun type(label: String, text: String) { activity.deviceType(label, text); until { true } }
    private fun press(key: Key) { activity.devicePress(key); until { true } }
    /**
     * Matches any node whose text contains the given text.
     */
    private fun shows(text: String) = activity.nodes().any { text in it.text }
    /**
     * Matches whole text only, unlike shows.
     */
    private fun nodes(text: String) = activity.nodes().filter { it.text == text }
    /**
     * Invokes the node's click action directly, so one of several same-text nodes can be picked.
     */
    private fun com.telrania.device.Node.click() { node.config[SemanticsActions.OnClick].action!!(); until { true } }

    /** Scrolls the screen until [text] shows, as the device start's user does. */
    private fun reveal(text: String) { activity.reach(text); until { true } }
}
