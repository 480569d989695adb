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
import androidx.compose.ui.semantics.SemanticsNode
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
                    "tap" -> activity.reach(rest).tap(rest)
                    "type" -> rest.split("=", limit = 2).let { activity.reach(it[0]).type(it[0], it.getOrElse(1) { "" }) }
                    @Suppress("DEPRECATION") "back" -> activity.onBackPressed()
                    "wait" -> settle(activity, rest.toLong())
                    "shot" -> activity.shot(File(rest))
                    "push" -> Regex("\"([^\"]*)\"|(\\S+)").findAll(rest).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
                        .let { File(it[0]).copyTo(File(activity.getExternalFilesDir(null), it[1]), true) }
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
 * Swipes the screen's scrolling parts, down then back up, until [text] shows: a node with just that
 * text, or a button or field whose text holds it. As a user would before tapping or typing.
 */
fun ComponentActivity.reach(text: String): ComponentActivity {
    fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
    for (swipe in 0 until 40) {
        if (nodes().any { it.text == text || (it.clickable || it.editable) && it.text.contains(text, ignoreCase = true) }) break
        val step = if (swipe < 15) 300f else -300f
        host().semanticsOwners.toList().flatMap { walk(it.rootSemanticsNode) }.mapNotNull { it.config.getOrNull(SemanticsActions.ScrollByOffset) }
            .forEach { runBlocking(Swipe) { it(Offset(step, step)) } }
        idle()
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
