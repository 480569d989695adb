/*
 * Renders the controls for downloading, updating and redownloading a default library, and gates
 * each install behind an agreement dialog. Buttons and the confirmation dialog call request, which
 * continues at once through proceedAfterAcceptance if the terms were already accepted. Otherwise
 * request opens the terms dialog with the pending mode and offer token. Agreeing there saves
 * acceptance and then takes the same continuation. The saveable termsMode, termsToken and
 * termsError hold that pending state, and an open terms dialog hides the update confirmation so
 * only one dialog shows at a time.
 */
package com.telrania.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telrania.playback.BossState
import com.telrania.playback.DefaultLibraryTerms
import com.telrania.playback.ProtectedDefaultSetup
import com.telrania.playback.ProtectedSetupState
import java.util.Locale

/**
 * start runs the first install, cancel stops an active setup, and notify is called before an
 * update or redownload is confirmed with ProtectedDefaultSetup.
 */
@Composable
fun DefaultLibraryControls(
    setup: ProtectedSetupState,
    player: BossState,
    start: () -> Unit,
    cancel: () -> Unit,
    notify: () -> Unit,
) {
    val context: Context = LocalContext.current
    // Null means no terms dialog is open; "view" opens it read-only, and any other value is the
    // action to resume once the terms are agreed to.
    var termsMode by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the token of the offer the terms dialog was opened for, so canAccept can later check
    // that the same offer is still current.
    var termsToken by rememberSaveable { mutableStateOf("") }
    var termsError by rememberSaveable { mutableStateOf("") }
    // True only when the player is ready and nothing is scanning, preparing or playing; installs
    // require this.
    val playbackIdle = player.ready &&
        !player.scanning &&
        !player.preparing &&
        player.current == null

    // Only "initial" goes to start; every other mode calls notify first and then confirms the
    // offer by mode and token.
    fun proceedAfterAcceptance(mode: String, token: String) {
        if (mode == "initial") {
            start()
        } else {
            notify()
            ProtectedDefaultSetup.confirm(context, mode, token)
        }
    }

    // If the terms are not yet accepted, this opens the terms dialog for this mode and token and
    // clears any earlier error instead of acting.
    fun request(mode: String, token: String = "") {
        if (DefaultLibraryTerms.accepted(context)) {
            proceedAfterAcceptance(mode, token)
        } else {
            termsMode = mode
            termsToken = token
            termsError = ""
        }
    }

    if (setup.installed) {
        Text(
            "Default library downloaded",
            fontWeight = FontWeight.Bold,
        )
        // Release and catalog appear only when positive, and the song count always appears:
        // release 3, catalog 0 and 120 songs give "Library release 3 · 120 songs".
        val details = buildList {
            if (setup.release > 0) add("Library release ${setup.release}")
            if (setup.catalogVersion > 0) add("Catalog ${setup.catalogVersion}")
            add("${setup.songs} songs")
        }
        Text(
            details.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Hides the phase when it is blank or "Ready to sing".
    if (setup.phase.isNotBlank() && setup.phase != "Ready to sing") {
        Text(setup.phase, style = MaterialTheme.typography.bodyMedium)
    }
    // Skips a message that only repeats the bold heading above.
    if (setup.message.isNotBlank() && setup.message != "Default library downloaded") {
        Text(setup.message, style = MaterialTheme.typography.bodySmall)
    }
    val confirmation = setup.confirmation
    val available = setup.available
    val showConfirmation = confirmation != null && available != null && termsMode == null
    // While a setup runs or a check is in progress, progress replaces the action buttons.
    if (!setup.active && !setup.checking) {
        if (setup.installed) {
            Button(
                onClick = {
                    ProtectedDefaultSetup.checkForUpdates(context)
                },
                enabled = player.ready,
            ) { Text("Check for update") }
            // Passes true to checkForUpdates, and is disabled while setup reports the library up
            // to date.
            TextButton(
                onClick = {
                    ProtectedDefaultSetup.checkForUpdates(context, true)
                },
                enabled = player.ready && !setup.upToDate,
            ) { Text("Redownload") }
        } else {
            // A first download needs full idleness, while the update buttons above need only a
            // ready player.
            Button(
                onClick = { request("initial") },
                enabled = playbackIdle,
            ) {
                // Any of the three listed failure phases turns the label into a retry.
                Text(
                    if (setup.phase in listOf("Setup failed", "Cancelled", "Interrupted")) {
                        "Retry setup"
                    } else {
                        "Download default library"
                    },
                )
            }
        }
    } else {
        Spacer(Modifier.height(8.dp))
        val fraction = setup.fraction
        // Shows an indeterminate bar while checking or with no fraction; otherwise a 0.456
        // fraction shows a filled bar and "45%", because toInt truncates.
        if (setup.checking || fraction == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "${(fraction * 100).toInt()}%",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Cancel is offered during an active setup but not during a plain check.
        if (setup.active) TextButton(onClick = cancel) { Text("Cancel setup") }
    }
    // The confirm button calls request with this offer's token, so updates and redownloads also
    // pass through the terms gate.
    if (showConfirmation && confirmation != null && available != null) {
        AlertDialog(
            onDismissRequest = { ProtectedDefaultSetup.dismissConfirmation() },
            title = {
                Text(
                    if (confirmation == "update") {
                        "Update default library?"
                    } else {
                        "Redownload default library?"
                    },
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 350.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        "Library release ${available.release} · " +
                            "${available.songs} songs",
                    )
                    // Divides by 2^30 bytes, so 1,610,612,736 bytes shows as "1.50" GiB; Locale.US
                    // keeps a dot as the decimal separator.
                    val largeFileGiB = (available.downloadBytes / 1_073_741_824.0)
                    Text(
                        "Up to ${String.format(Locale.US, "%.2f", largeFileGiB)} GiB " +
                            "to download. Internet is required.",
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (confirmation == "update") {
                            "Unchanged verified files are reused. The current " +
                                "library stays in place until its replacement " +
                                "is verified."
                        } else {
                            "Fresh catalog and default SoundFont files will " +
                                "be downloaded. The current library stays in " +
                                "place until its replacement is verified."
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Your personal folders, favorite SoundFont, activation, " +
                            "song codes, queue and history are preserved.",
                    )
                    // The confirm button below is disabled under the same condition, so this line
                    // explains why.
                    if (!playbackIdle) {
                        Text("Stop playback or scanning before installing.")
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = playbackIdle && !setup.active && !setup.checking,
                    onClick = { request(confirmation, available.token) },
                ) {
                    Text(
                        if (confirmation == "update") {
                            "Update now"
                        } else {
                            "Redownload now"
                        },
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { ProtectedDefaultSetup.dismissConfirmation() },
                ) { Text("Later") }
            },
        )
    }
    // Always available, and opens the terms dialog in read-only "view" mode.
    TextButton(
        onClick = {
            termsMode = "view"
            termsError = ""
        },
    ) { Text("View agreement and source details") }
    termsMode?.let { mode ->
        val readOnly = mode == "view"
        // Accepting only applies to the offer the terms were opened for.
        val canAccept = playbackIdle &&
            !setup.active &&
            !setup.checking &&
            when (mode) {
                "initial" -> !setup.installed
                else -> setup.confirmation == mode &&
                    setup.available?.token == termsToken
            }
        // In view mode the dialog receives accepted as true. For "initial", agreeing requires that
        // no library is installed, and for other modes the offered confirmation and token must
        // still match what was stored, so a replaced offer cannot be accepted.
        DefaultLibraryTermsDialog(
            accepted = readOnly,
            agreeEnabled = canAccept,
            error = termsError,
            onCancel = {
                termsMode = null
                termsError = ""
            },
            onAgree = {
                try {
                    // Acceptance is saved before the dialog closes and the action resumes; if
                    // saving throws, nothing proceeds.
                    DefaultLibraryTerms.accept(context)
                    termsMode = null
                    termsError = ""
                    proceedAfterAcceptance(mode, termsToken)
                } catch (exception: Exception) {
                    // Keeps the dialog open on the same mode and shows the exception text, or a
                    // fallback when it has no message.
                    termsMode = mode
                    termsError = exception.message
                        ?: "Could not save agreement. Please try again."
                }
            },
        )
    }
}
