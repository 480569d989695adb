// Stand-in for androidx.activity.compose.setContent (androidx.activity-compose): the composition is
// hosted in a Compose scene drawn by Skia into a raster surface, sized like a phone, recomposed on the
// main looper and drawn at the main looper's clock. Semantics owners are kept for reading and driving
// the screen.
package androidx.activity.compose

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    ComposeHost.of(this)?.close()
    ComposeHost(this, content).also { synchronized(ComposeHost.hosts) { ComposeHost.hosts[this] = it } }
}

@OptIn(InternalComposeUiApi::class)
class ComposeHost internal constructor(val activity: ComponentActivity, content: @Composable () -> Unit) {
    companion object {
        /** The screen in dp; set before the activity starts to host a different one (a TV, say). */
        var screenDp = IntSize(411, 891)
        internal val hosts = WeakHashMap<ComponentActivity, ComposeHost>()
        fun of(activity: ComponentActivity): ComposeHost? = synchronized(hosts) { hosts[activity] }
    }

    val semanticsOwners = mutableListOf<SemanticsOwner>()
    private val handler = Handler(Looper.getMainLooper())
    private val pending = AtomicBoolean()
    private val frame = Runnable { pending.set(false); draw() }
    private var closed = false
    private var lastFrame = -1L
    private var framesAtSameTime = 0
    private val density = activity.resources.displayMetrics.density
    /**
     * The screen size is fixed, not the device display's as with the library; at density 2.625 it
     * is 1078×2338 pixels.
     */
    private val surface = Surface.makeRasterN32Premul((screenDp.width * density).toInt(), (screenDp.height * density).toInt())
    private val configuration = Configuration(activity.resources.configuration).apply { screenWidthDp = screenDp.width; screenHeightDp = screenDp.height }
    private val platform = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo = object : WindowInfo {
            // Always focused, where on a device the window loses focus, as to a dialog.
            override val isWindowFocused = true
            override val containerSize get() = IntSize(surface.width, surface.height)
        }
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { semanticsOwners += semanticsOwner }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { semanticsOwners -= semanticsOwner }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
        }
    }
    val scene = CanvasLayersComposeScene(Density(density), size = IntSize(surface.width, surface.height),
        coroutineContext = Dispatchers.Main, platformContext = platform, invalidate = ::schedule)

    // As on a phone, writes to snapshot state outside a composition are applied on the main looper.
    private val applying = AtomicBoolean()
    private val writes = Snapshot.registerGlobalWriteObserver {
        if (applying.compareAndSet(false, true)) handler.post { applying.set(false); Snapshot.sendApplyNotifications() }
    }

    init {
        scene.setContent { CompositionLocalProvider(LocalContext provides activity, LocalConfiguration provides configuration, content = content) }
        scene.focusManager.takeFocus(FocusDirection.Enter)
        schedule()
    }

    // Each change is drawn by the main looper; up to five frames are drawn at one time of the
    // looper's clock, then one per 16 ms of it, so that an endless animation cannot keep the looper
    // busy.
    private fun schedule() {
        if (closed || !pending.compareAndSet(false, true)) return
        val busy = SystemClock.uptimeMillis() == lastFrame && framesAtSameTime >= 5
        handler.postDelayed(frame, if (busy) 16 else 0)
    }

    private fun draw() {
        if (closed) return
        val time = SystemClock.uptimeMillis()
        if (time == lastFrame) framesAtSameTime++ else { lastFrame = time; framesAtSameTime = 0 }
        surface.canvas.clear(-1)
        // The frame time is looper uptime in nanoseconds, not the display's vsync time as on a
        // device.
        scene.render(surface.canvas.asComposeCanvas(), time * 1_000_000)
    }

    /** Draws a frame now (recomposing what changed), and allows five more at this time. */
    fun render() {
        Snapshot.sendApplyNotifications()
        handler.removeCallbacks(frame)
        pending.set(false)
        lastFrame = -1
        draw()
    }

    /** The last frame as a PNG. */
    fun png(): ByteArray = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes

    fun close() {
        if (closed) return
        closed = true
        writes.dispose()
        synchronized(hosts) { hosts.remove(activity) }
        scene.close()
    }
}
