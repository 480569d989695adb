// The device start (README "Start", run by the `start` script): a stand-in for a phone and its
// user's hands. It launches the real MainActivity under Robolectric, then reads one command a line
// from standard input and prints the screen as text after each. A TV for the phone remote runs
// the project's own TvRemoteServer in the same process; a Cast receiver TV is the Cast stand-in's
// CastDevice, turned on and off by command. Not a test: surefire does not pick it up.
package com.telrania.device

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.cast.CastDevice
import com.telrania.mobile.MainActivity
import com.telrania.playback.BossRepository
import com.telrania.remote.TvRemoteServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStart {
    @Test fun run() {
        Keystore.install()
        CastPhone.install(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tv by lazy { TvRemoteServer.get(activity, BossRepository.get(activity)) }
        settle(activity, 300)
        println(activity.screenText())
        for (line in generateSequence(::readLine)) {
            val (command, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (command.isEmpty()) continue
            println("> ${line.trim()}")
            try {
                when (command) {
                    "tap" -> Regex("(.*?)(?: #(\\d+))?").matchEntire(rest)!!.destructured.let { (text, n) -> activity.reach(text) { it.clickable }.tap(text, n.toIntOrNull() ?: 1) }
                    "type" -> rest.split("=", limit = 2).let { activity.reach(it[0]) { n -> n.editable }.type(it[0], it.getOrElse(1) { "" }) }
                    @Suppress("DEPRECATION") "back" -> activity.onBackPressed()
                    "wait" -> settle(activity, rest.toLong())
                    "shot" -> activity.shot(File(rest))
                    "push" -> Regex("\"([^\"]*)\"|(\\S+)").findAll(rest).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
                        .let { File(it[0]).copyRecursively(File(activity.getExternalFilesDir(null), it[1]), true) }
                    "notifications" -> notifications(activity).forEach { n ->
                        println("notification: ${n.extras.getCharSequence("android.title")} · ${n.extras.getCharSequence("android.text")}" +
                            n.actions.orEmpty().joinToString("") { " [${it.title}]" })
                    }
                    "action" -> notifications(activity).flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == rest }
                        ?.actionIntent?.send() ?: error("No notification action \"$rest\"")
                    "clipboard" -> println("clipboard: ${activity.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text}")
                    "tv" -> when (rest) {
                        "on" -> tv.enable()
                        "code" -> tv.newCode()
                        "approve" -> tv.approve()
                        "state" -> {}
                        else -> error("tv on | tv code | tv approve | tv state")
                    }
                    "cast" -> CastDevice.nearby = when (rest) { "on" -> CastDevice("Living room TV"); "off" -> null; else -> error("cast on | cast off") }
                    "quit" -> return
                    else -> error("unknown command: $command")
                }
                settle(activity, 300)
                if (command != "tv") println(activity.screenText())
                else println("tv: ${tv.state.value}" + if (tv.state.value.enabled) "\ntv address: ${tvAddress(activity)}" else "")
            } catch (e: Throwable) {
                println("error: ${e.message ?: e}")
            }
        }
    }

    private fun notifications(activity: MainActivity) = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    // Lets time pass: the main looper's clock moves and other threads run for as long; the system
    // hands started services to them, and activities nothing on the device handles are shown.
    private fun settle(activity: MainActivity, ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Services.run()
            left -= step
        }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("activity: $it") }
    }
}

/**
 * Swipes the screen's scrolling parts until [text] shows on a node that [ok] takes, as a user would
 * before tapping or typing: a node with just that text, down to the end of each list and back up to
 * its start; only when none turns up, one whose text holds it. A list is at its end when a swipe no
 * longer moves it.
 */
fun ComponentActivity.reach(text: String, ok: (Node) -> Boolean = { true }): ComponentActivity {
    fun swipe(step: Float) = semanticsNodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollByOffset) }
        .map { runBlocking(Swipe) { it(Offset(step, step)) } }.also { idle() }.any { it != Offset.Zero }
    for (exact in listOf(true, false)) for (step in listOf(300f, -300f)) {
        do {
            if (nodes().any { ok(it) && it.matches(text, exact) }) return this
        } while (swipe(step))
    }
    return this
}

/** The TV's address on this machine: loopback, at the port its discovery announcement gives. */
fun tvAddress(context: Context): String {
    val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    val service = NsdServiceInfo().apply { serviceName = "TelraNia TV " + Build.MODEL.take(32); serviceType = "_telrania._tcp." }
    return "127.0.0.1:" + nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service))!!.port
}

// A swipe's frames, 16 ms apart, run at once.
private object Swipe : MonotonicFrameClock {
    private var frame = 0L
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(++frame * 16_000_000)
}
