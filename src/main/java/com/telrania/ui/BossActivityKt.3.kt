package com.telrania.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState
import com.telrania.playback.ProtectedDefaultSetup

@Composable
fun BossButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)

    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = text
            },
        enabled = enabled,
        shape = shape,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Stepper(
    label: String,
    value: String,
    down: () -> Unit,
    up: () -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // When disabled, the description drops the value so screen readers report the
                // control as unavailable instead of reading a value that cannot be changed.
                contentDescription = if (!enabled) {
                    "$label is unavailable."
                } else {
                    "$label. Current value: $value."
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Text(
            text = value,
            modifier = Modifier.semantics { invisibleToUser() },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        IconButton(enabled = enabled, onClick = down) {
            Icon(
                imageVector = Icons.Filled.Remove,
                contentDescription = "Decrease $label",
            )
        }
        IconButton(enabled = enabled, onClick = up) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "Increase $label",
            )
        }
    }
}

@Composable
private fun Settings(
    state: BossState,
    repository: BossRepository,
    onClose: () -> Unit,
    onRequestUpdate: () -> Unit,
) {
    var picking by remember { mutableStateOf(false) }
    Column(
        Modifier.verticalScroll(rememberScrollState()),
    ) {
        val context = LocalContext.current
        // Attaching runs on every recomposition of this column, before the setup state is
        // collected below.
        ProtectedDefaultSetup.attach(context)
        val setup by ProtectedDefaultSetup.state.collectAsState()
        AppUpdateControls(
            active = state.sessionActive || state.preparing,
            onCheck = onRequestUpdate,
        )
        Text("Default library", fontSize = 20.sp)
        if (!setup.installed) {
            Text(
                "Downloads the catalog and SoundFonts into app data. Internet and an eligible hardware-backed Android device are required for first activation.",
                fontSize = 13.sp,
            )
        }
        DefaultLibraryControls(
            setup = setup,
            state = state,
            onStart = remember(context, onRequestUpdate) {
                {
                    // An update request is issued before setup starts, so the caller refreshes
                    // state alongside the download.
                    onRequestUpdate()
                    ProtectedDefaultSetup.start(context)
                }
            },
            onCancel = remember(context) {
                { ProtectedDefaultSetup.cancel(context) }
            },
            onRequestUpdate = onRequestUpdate,
        )
        PersonalLibrarySettings(
            state = state,
            repository = repository,
            onRequestUpdate = onRequestUpdate,
        )
        Text("SoundFont", fontSize = 20.sp)
        // The selected font is matched by comparing URI strings; if no installed font matches the
        // stored value, the button falls back to the prompt text.
        val selectedFontDoc = state.fonts.firstOrNull { it.uri.toString() == state.font }
        BossButton(
            text = selectedFontDoc?.name ?: "Select SoundFont",
            onClick = remember { { picking = true } },
        )
        Text(
            "Recorded audio plays without a SoundFont. Selected SF2 is temporarily staged in private cache for FluidSynth.",
            fontSize = 13.sp,
        )
        val s = state.settings
        // Each step closure is remembered against the current settings snapshot, so a press always
        // steps from the values on screen; when settings change, new closures are built with the
        // new snapshot.
        Stepper("Lyrics offset", "${s.lyricOffset.toInt()} ms", remember(repository, s) { { repository.stepOffset(s, -100) } }, remember(repository, s) { { repository.stepOffset(s, 100) } })
        // Gain and tempo are fractions shown as truncated percentages, so 1.0 reads as 100% and a
        // step of 0.1 or 0.05 moves the display by 10% or 5%.
        Stepper("Master gain", "${(s.gain * 100).toInt()}%", remember(repository, s) { { repository.stepGain(s, -.1f) } }, remember(repository, s) { { repository.stepGain(s, .1f) } })
        Stepper("Tempo (recordings also change pitch)", "${(s.tempo * 100).toInt()}%", remember(repository, s) { { repository.stepTempo(s, -.05f) } }, remember(repository, s) { { repository.stepTempo(s, .05f) } })
        // Key, melody channel and melody mute are enabled when nothing is loaded or the loaded
        // item is MIDI; they are disabled only when the current item is known not to be MIDI.
        Stepper("MIDI key", "${s.key} semitones", remember(repository, s) { { repository.stepKey(s, -1) } }, remember(repository, s) { { repository.stepKey(s, 1) } }, state.current?.midi != false)
        // The stored channel is zero-based, so one is added for display; the label's 1–128 range
        // is what the user sees, not the stored value.
        Stepper("MIDI melody channel (1–128)", "${s.melodyChannel + 1}", remember(repository, s) { { repository.stepMelodyChannel(s, -1) } }, remember(repository, s) { { repository.stepMelodyChannel(s, 1) } }, state.current?.midi != false)
        Row(verticalAlignment = Alignment.Top) {
            // The label reads from the current gain: exactly 0.0 counts as muted, so any other
            // value, however small, offers muting.
            BossButton(
                if (s.melodyGain == 0.0) "Unmute melody" else "Mute melody",
                enabled = state.current?.midi != false,
                onClick = remember(repository, s) { { repository.toggleMelody(s) } },
            )
        }
        Text(state.metrics, fontSize = 12.sp)
        Text("TelraNia 0.1 · Offline playback", fontSize = 12.sp)
    }
    // The picker closes on dismiss, on Close, or right after a font is chosen.
    if (picking) AlertDialog(
        { picking = false },
        confirmButton = {
            BossButton(
                text = "Close",
                onClick = remember { { picking = false } },
            )
        },
        title = { Text("Built-in SoundFont") },
        text = {
            LazyColumn {
                // When no fonts are installed, a placeholder row is shown; the item list that
                // follows is then empty, so the placeholder is the only entry.
                if (state.fonts.isEmpty()) {
                    item {
                        Text(
                            "No built-in SoundFonts installed.",
                            Modifier.padding(12.dp),
                        )
                    }
                }
                items(state.fonts.size) { index ->
                    val document = state.fonts[index]
                    TextButton(
                        onClick = {
                            repository.selectFont(document)
                            picking = false
                        },
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                    ) {
                        Text(document.name, maxLines = 2)
                    }
                }
            }
        },
    )
}
