/*
 * Draws the default-library section as a divider, a heading and an install explanation, followed
 * by the shared library controls. The explanation appears only while the library is not installed.
 * The controls receive the setup and player state and the start, cancel and notify callbacks
 * unchanged.
 */
package com.telrania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.playback.BossState
import com.telrania.playback.ProtectedSetupState
import com.telrania.ui.DefaultLibraryControls

@Composable
internal fun DefaultLibrarySetupCard(
    setup: ProtectedSetupState,
    player: BossState,
    start: () -> Unit,
    cancel: () -> Unit,
    notify: () -> Unit = {},
) {
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    Text("Default library", fontSize = 14.sp)
    // Once setup.installed is true, the size and device text disappears, leaving only the heading
    // and the controls.
    if (!setup.installed) Text(
        "Install the catalog and SoundFonts in app data. About 1.83 GiB " +
            "to download; allow 4.5 GiB free for setup. First activation needs " +
            "an eligible hardware-backed device. Uninstalling removes downloaded files.",
        color = Color(0xFFB5BED6), fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp),
    )
    // Controls render in both states; notify (the notification request) defaults to a no-op, so
    // callers that omit it ask for nothing.
    DefaultLibraryControls(setup, player, start, cancel, notify)
}
