/*
 * Phone activity that fills the shared BossActivity shell with Cast controls and a TV remote
 * screen. MainScreen attaches CastController, then hands RhythmMobileApp slots for the toolbar,
 * the extra screen and a Cast status banner. ExtraToolbar reads both Cast state and repository
 * state, so its buttons follow Cast availability, session activity and playback readiness.
 */
package com.telrania.mobile

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.telrania.cast.CastController
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState
import com.telrania.remote.PhoneRemoteClient
import com.telrania.remote.PhoneRemoteScreen
import com.telrania.remote.RemoteCodeEntry
import com.telrania.ui.BossActivity

class MainActivity : BossActivity() {
    override val splashArtwork get() = R.mipmap.ic_launcher_rhythm_foreground
    override val brandMic get() = R.drawable.brand_mic
    override val brandWordmark get() = R.drawable.brand_wordmark
    override val tv get() = false
    override val extraTab get() = "TV Remote"

    @Composable override fun MainScreen(repo: BossRepository, state: BossState, choose: () -> Unit, notify: () -> Unit) {
        // Keyed on Unit, so the attach runs when MainScreen enters composition rather than on
        // every recomposition; disposal does nothing.
        DisposableEffect(Unit) {
            CastController.attach(this@MainActivity, repo)
            onDispose { }
        }
        RhythmMobileApp(
            repo = repo,
            state = state,
            chooseFolder = choose,
            notify = notify,
            toolbarActions = { ExtraToolbar(repo) },
            extraScreen = { ExtraScreen(repo) },
            statusBanner = { CastStatusBanner(CastController.state.collectAsState().value, state) { CastController.dismissStatus() } },
        )
    }

    @Composable override fun ExtraScreen(repo: BossRepository) {
        val client = PhoneRemoteClient.get(this)
        // PhoneRemoteScreen supplies a close callback, which is passed on with the same client to
        // RemoteCodeEntry.
        PhoneRemoteScreen(client) { close -> RemoteCodeEntry(client, close) }
    }

    @Composable override fun ExtraToolbar(repo: BossRepository) {
        val cast = CastController.state.collectAsState().value
        val state = repo.state.collectAsState().value
        Column {
            Row {
                // The route button exists only while Cast is available; CastButtonFactory wires it
                // up using the view's own context.
                if (cast.available) AndroidView({ MediaRouteButton(it).also { b -> CastButtonFactory.setUpMediaRouteButton(it, b) } }, Modifier)
                // Weight 1 gives the message whatever width the button leaves.
                Text(cast.message, modifier = Modifier.weight(1f))
            }
            // Sideways scrolling keeps every button reachable when the row is wider than the
            // screen.
            if (cast.available) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                // Applying needs an active session, a current item and no preparation in progress.
                if (cast.active) TextButton(
                    onClick = { repo.applyRemoteSettings() },
                    enabled = state.current != null && !state.preparing,
                ) { Text("Apply to TV") }
                if (cast.active) TextButton(onClick = { CastController.disconnect() }) { Text("Disconnect") }
                // Shown whenever Cast is available, even without a session, and copies
                // CastController.diagnostics() as plain text.
                TextButton(onClick = {
                    val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    manager.setPrimaryClip(ClipData.newPlainText("TelraNia Cast report", CastController.diagnostics()))
                }) { Text("Copy Cast report") }
            }
        }
    }
}
