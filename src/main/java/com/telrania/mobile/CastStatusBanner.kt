/*
 * Draws a status banner for casting by sorting the cast message into states with prefix and
 * substring checks. Those flags choose the headline, its color, whether a spinner shows and
 * whether an Open button appears. The raw cast message, or the player's message, sits below the
 * headline. Nothing is drawn when casting is inactive and no status is visible.
 */
package com.telrania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.cast.CastState
import com.telrania.playback.BossState

@Composable
fun CastStatusBanner(
    cast: CastState,
    player: BossState,
    onClick: () -> Unit = {},
) {
    val status = cast.message
    // Prefix checks are case-sensitive, so rewording a cast message can change the state it is
    // shown as.
    val isConnecting = status.startsWith("Connecting") || status.startsWith("Reconnecting")
    // Player preparation counts only while casting is active, and it outranks every other
    // headline.
    val hasRequestedSong = cast.active && player.preparing
    val isLoadingTv = status.startsWith("TV loading") || status.startsWith("Preparing")
    val isError = status.contains("failed", ignoreCase = true) ||
        status.contains("error", ignoreCase = true) ||
        status.startsWith("TV could not") ||
        status.startsWith("Receiver could not") ||
        status.startsWith("Cannot start")
    // "reconnect" also matches "Reconnecting", so a reconnecting status is both connecting and
    // disconnected: it shows a spinner and danger-colored text.
    val isDisconnected = status.contains("disconnected", ignoreCase = true) ||
        status.contains("suspended", ignoreCase = true) ||
        status.contains("reconnect", ignoreCase = true) ||
        status.startsWith("Another sender")
    // An inactive cast with a visible status still draws the banner.
    if (!cast.active && !cast.statusVisible) return

    // A visible status that matches no known state is also treated as an error.
    val showAsError = isError || !(cast.active || isConnecting || isLoadingTv || isDisconnected)
    val textColor = if (showAsError || isDisconnected) DangerColor else Color(0xFF72E3D2)
    val showProgress = hasRequestedSong || isConnecting || isLoadingTv || status.startsWith("TV buffering")
    // Branch order sets priority. An inactive cast reading "Session disconnected" skips the error
    // branch, because it is disconnected, and lands on "Cast disconnected". An inactive "Ready"
    // matches no state, so it becomes "Cast error".
    val statusText = when {
        hasRequestedSong -> "Preparing song for TV"
        showAsError -> "Cast error"
        isConnecting -> "Connecting to TV"
        status.startsWith("TV buffering") -> "TV buffering"
        // The "standby" check is case-sensitive.
        isLoadingTv -> if (status.contains("standby")) "Preparing TV standby" else "Loading TV"
        !cast.active -> "Cast disconnected"
        status.startsWith("Cast paused") -> "Cast paused"
        // With an active cast and no other match, a current item means Casting, otherwise standby.
        player.current != null -> "Casting"
        else -> "TV standby"
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = CardShape,
        color = PanelColor,
        border = BorderStroke(1.dp, textColor.copy(alpha = 0.28f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (showProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = textColor,
                )
            }
            // The weight takes the remaining width, which pushes the Open button to the end.
            Column(Modifier.weight(1f)) {
                Text(
                    statusText,
                    color = textColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                Text(
                    if (hasRequestedSong) player.message else status,
                    color = Color(0xFFB5BED6),
                    fontSize = 11.sp,
                )
            }
            // Open appears only when not casting and no spinner is running, for example on an
            // error or disconnected status.
            if (!cast.active && !showProgress) {
                TextButton(
                    onClick = onClick,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) {
                    Text("Open")
                }
            }
        }
    }
}
