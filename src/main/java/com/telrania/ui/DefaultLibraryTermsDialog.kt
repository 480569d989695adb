/*
 * Renders a modal terms dialog that changes its controls depending on whether the terms were
 * already accepted. The scrollable terms column takes initial focus and handles D-pad up/down
 * itself. It hands the key back to the focus system only at either scroll limit, so the user can
 * then reach the checkbox and buttons. A local saveable flag tracks the tick, and the agree button
 * also needs the caller's agreeEnabled, so the caller can block presses independently. Every
 * dismiss path, including tapping outside, back, Cancel and Close, goes to onCancel.
 */
package com.telrania.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telrania.playback.DefaultLibraryTerms
import kotlinx.coroutines.launch

/**
 * Shows the Terms and Conditions and Disclaimer. The terms column requests
 * focus when the dialog opens, and the D-pad's up/down keys scroll it
 * explicitly while there is room left to scroll. Until the terms are accepted,
 * a checkbox row is shown and the agree button stays disabled until it is
 * ticked; a non-empty [error] is shown below the checkbox.
 */
@Composable
fun DefaultLibraryTermsDialog(
    accepted: Boolean,
    agreeEnabled: Boolean,
    error: String,
    onCancel: () -> Unit,
    onAgree: () -> Unit,
) {
    // Saved across configuration changes such as rotation, so a ticked box survives them; it
    // starts unticked whenever the dialog first enters composition.
    var agreed by rememberSaveable { mutableStateOf(false) }
    val termsScroll = rememberScrollState()
    // Needed because scrollTo suspends and the key callback below does not.
    val scope = rememberCoroutineScope()
    val termsFocus = remember { FocusRequester() }
    // Caps the terms box at 40% of screen height, clamped to 140–360 dp: a 720 dp screen gives 288
    // dp, a 1000 dp screen gives 400 and is cut to 360, and a 300 dp screen gives 120 and is
    // raised to 140.
    val termsHeight =
        (LocalConfiguration.current.screenHeightDp * 0.4f).coerceIn(140f, 360f).dp
    // Keyed on Unit, so focus is requested once when the dialog enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) {
        termsFocus.requestFocus()
    }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Terms and Conditions") },
        text = {
            Column {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = termsHeight)
                        .verticalScroll(termsScroll)
                        .focusRequester(termsFocus)
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Down scrolls forward and Up backward; any other key, such as OK or
                            // left/right, is returned unhandled for default processing.
                            val direction = when (event.key) {
                                Key.DirectionDown -> 1
                                Key.DirectionUp -> -1
                                else -> 0
                            }
                            if (direction == 0) return@onPreviewKeyEvent false
                            // At a scroll limit the event is not consumed, so normal focus
                            // movement takes over; for example, Down at the bottom moves focus on
                            // to the checkbox row.
                            val atEnd =
                                direction > 0 && termsScroll.value >= termsScroll.maxValue
                            val atStart = direction < 0 && termsScroll.value <= 0
                            if (atEnd || atStart) return@onPreviewKeyEvent false
                            // Moves 120 px per press, clamped to the scroll range: at value 50, Up
                            // targets -70 and lands on 0. scrollTo jumps without animation.
                            scope.launch {
                                termsScroll.scrollTo(
                                    (termsScroll.value + direction * TERMS_SCROLL_STEP_PX)
                                        .coerceIn(0, termsScroll.maxValue),
                                )
                            }
                            // Consuming the key keeps focus inside the terms column while it still
                            // has room to scroll.
                            true
                        }
                        .focusable(),
                ) {
                    // Each entry is a heading/body pair; an empty heading yields only the body,
                    // and every body is followed by a 12 dp gap.
                    DefaultLibraryTerms.paragraphs.forEach { (heading, body) ->
                        if (heading.isNotEmpty()) {
                            Text(heading, fontWeight = FontWeight.Bold)
                        }
                        Text(body)
                        Spacer(Modifier.height(12.dp))
                    }
                }
                if (!accepted) {
                    Spacer(Modifier.height(8.dp))
                    // The whole row is the toggle target, so the checkbox below gets a null
                    // onCheckedChange and is not a second clickable; tapping the label or pressing
                    // OK on the focused row flips agreed.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = agreed,
                                role = Role.Checkbox,
                                onValueChange = { agreed = it },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = agreed, onCheckedChange = null)
                        Text(
                            "I have read and agree to the Terms and Conditions and Disclaimer.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (error.isNotEmpty()) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (accepted) {
                // Once accepted, the dialog is read-only and its single button just closes it
                // through onCancel.
                TextButton(onClick = onCancel) { Text("Close") }
            } else {
                // Enabled only when the user has ticked the box and the caller's agreeEnabled is
                // also true.
                Button(onClick = onAgree, enabled = agreed && agreeEnabled) {
                    Text("Agree and download")
                }
            }
        },
        dismissButton = {
            if (!accepted) {
                // Shown only before acceptance; after that the confirm slot's Close button is the
                // sole action.
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        },
    )
}

/**
 * Measured in pixels, not dp, so the on-screen distance per press varies with screen density.
 */
private const val TERMS_SCROLL_STEP_PX = 120
