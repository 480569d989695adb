/*
 * Renders the app-update UI from the shared AppUpdates.state flow. It has a compact notice for
 * when an offer exists and hasn't been dismissed, and a panel showing version, status, progress
 * and actions. Both composables only read that state and pass taps to AppUpdates (check, download,
 * cancel, install, dismiss), then recompose as the flow emits. The Update button opens a local
 * confirmation dialog that installs a ready package or starts a download. Installing is blocked
 * while castActive is true.
 */
package com.telrania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@Composable
fun AppUpdateNotice(open: () -> Unit) {
    val state by AppUpdates.state.collectAsState()
    // Shown only while an offer exists and isn't dismissed; tapping calls the caller's open
    // callback.
    if (state.offer != null && !state.dismissed) TextButton(open) { Text("App update available · ${state.offer!!.versionName}") }
}

@Composable
fun AppUpdateControls(castActive: Boolean, onDownloadStart: () -> Unit = {}) {
    val context = LocalContext.current
    val state by AppUpdates.state.collectAsState()
    // Dialog visibility lives only in this composition; plain remember loses it on configuration
    // change.
    var confirm by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("App updates", fontWeight = FontWeight.Bold)
        Text("Installed: ${state.installed}")
        Text(state.message)
        // A lastChecked of 0 or less hides this line; otherwise it is read as epoch milliseconds
        // and formatted in the default locale.
        if (state.lastChecked > 0) {
            val time = DateFormat.getDateTimeInstance().format(Date(state.lastChecked))
            Text("Last checked: $time", style = MaterialTheme.typography.bodySmall)
        }

        if (state.checking) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.downloading) {
            // With total 0 the bar stays at 0, which avoids dividing by zero; otherwise the ratio
            // is clamped, so done 5_242_880 of 10_485_760 gives 0.5.
            LinearProgressIndicator(
                progress = { if (state.total > 0) (state.done.toFloat() / state.total).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            // Integer division truncates, so 1,900,000 bytes shows as 1 MB.
            Text("${state.done / 1_048_576} / ${state.total / 1_048_576} MB", style = MaterialTheme.typography.bodySmall)
            OutlinedButton({ AppUpdates.cancel() }) { Text("Cancel download") }
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Disabled while a check or download runs.
            OutlinedButton(
                { AppUpdates.check(context) },
                Modifier.fillMaxWidth(),
                enabled = !state.checking && !state.downloading,
            ) { Text("Check for app update") }

            // Only opens the confirmation dialog; the download starts from the dialog.
            if (state.offer != null) OutlinedButton(
                { confirm = true },
                Modifier.fillMaxWidth(),
                enabled = !state.downloading,
            ) { Text("Update") }
        }

        if (state.ready) {
            // Disabled while Cast is active or a download runs; the note below explains the Cast
            // block.
            Button(
                { AppUpdates.install(context) },
                enabled = !castActive && !state.downloading,
            ) { Text("Install update") }
            if (castActive) Text(
                "Stop playback and disconnect Cast before installing. Updating closes the app.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Copying to a local val lets the dialog lambdas use offer as non-null through a smart cast.
    val offer = state.offer
    if (confirm && offer != null) AlertDialog(
        { confirm = false },
        confirmButton = {
            Button(
                {
                    confirm = false
                    // One button serves both cases: install if ready, otherwise notify the caller
                    // before downloading.
                    if (state.ready) AppUpdates.install(context)
                    else {
                        onDownloadStart()
                        AppUpdates.download(context)
                    }
                },
                enabled = !state.downloading && (!state.ready || !castActive),
            ) {
                Text(if (state.ready) "Install update" else "Download update")
            }
        },
        dismissButton = {
            TextButton({
                // Calls AppUpdates.dismiss before closing the dialog.
                AppUpdates.dismiss(context)
                confirm = false
            }) { Text("Later") }
        },
        title = { Text("TelraNia ${offer.versionName}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // take(10) keeps the first ten characters of releasedAt; shorter strings show
                // whole.
                Text("${offer.bytes / 1_048_576} MB · ${offer.releasedAt.take(10)}")
                Spacer(Modifier.height(8.dp))
                for (note in offer.notes) Text(
                    "• $note",
                    modifier = Modifier.padding(vertical = 3.dp),
                )
                Text(
                    "Android will ask you to confirm installation.",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
