package com.telrania.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.sp
import com.telrania.playback.BossRepository
import com.telrania.playback.BossState

/**
 * Defaults to false, so any tree not wrapped in a provider for this local renders the non-TV
 * layout.
 */
internal val tvMode = staticCompositionLocalOf { false }

@Composable
private fun BossApp(
    repository: BossRepository,
    state: BossState,
    onStop: () -> Unit,
    onPlay: () -> Unit,
    title: String,
    header: @Composable () -> Unit,
    minWidth: Int,
    minHeight: Int,
    footer: @Composable () -> Unit,
) {
    // Screen, typed digits and the find dialog's open flag use rememberSaveable so they survive
    // configuration changes such as rotation; the report dialog uses plain remember and closes on
    // recreation.
    var screen by rememberSaveable { mutableStateOf("Library") }
    var digits by rememberSaveable { mutableStateOf("") }
    var findOpen by rememberSaveable { mutableStateOf(false) }
    var messageOpen by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Landscape is judged by comparing width and height in dp; a square screen counts as not wide.
    val wide = LocalConfiguration.current.screenWidthDp > LocalConfiguration.current.screenHeightDp
    val tv = tvMode.current
    // Back closes the find dialog first, otherwise returns to the library screen.
    BackHandler(enabled = screen != "Library" || findOpen) {
        when {
            findOpen -> findOpen = false
            else -> screen = "Library"
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // screen == "Stage" is the only screen value that changes the content's layout flag; any
        // other non-Library value just enables Back without selecting the stage layout.
        bossAppContent(tv, digits, repository, screen, footer, title, screen == "Stage", wide, minWidth, minHeight, state, onPlay, onStop, header, { findOpen = it }, { messageOpen = it })
    }
    if (messageOpen) {
        AlertDialog(
            onDismissRequest = { messageOpen = false },
            confirmButton = { BossButton("Copy report") { copyReport(clipboard, state) } },
            dismissButton = { BossButton("Close") { messageOpen = false } },
            title = { Text("Report") },
            text = {
                SelectionContainer {
                    // Scrolls so a long message stays readable inside the dialog, and the
                    // selection container lets the text be copied by hand.
                    Text(state.message, modifier = Modifier.verticalScroll(rememberScrollState()))
                }
            },
        )
    }
    if (findOpen) {
        AlertDialog(
            onDismissRequest = { findOpen = false },
            confirmButton = { BossButton("Find") { findDigits(repository, digits) { findOpen = it } } },
            dismissButton = { BossButton("Close") { findOpen = false } },
            title = { Text("Find song") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Shows a prompt only while digits is blank; once a key adds a character, the
                    // typed digits replace it.
                    Text(digits.ifBlank { "Enter digits" }, fontSize = 28.sp)
                    // Keypad rows are laid out top to bottom as a phone dial, with Clear and
                    // backspace beside 0 on the last row.
                    listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Clear", "0", "⌫")).forEach { row ->
                        Row { row.forEach { BossButton(it) { pressKey(it, repository) { digits = it } } } }
                    }
                }
            },
        )
    }
}
