package com.telrania.ui

import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_9
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import com.telrania.playback.BossRepository

/**
 * Digit-key handler for TV: typed digits build a numeric search query of at most 8 characters and
 * switch to the Library tab.
 */
internal class BossAppKeyHandler(
    private val isTv: Boolean,
    private val repo: BossRepository,
    private val queryState: MutableState<String>,
    private val tabState: MutableState<String>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        if (isTv && event.type == KeyEventType.KeyDown) {
            // Counted from the platform's own code for 0, so the digits read as 7..16 on any host.
            val keyCode = event.key.nativeKeyCode - Key.Zero.nativeKeyCode + KEYCODE_0
            // Key codes 7..16 are the digit keys 0..9; the digit is appended and only the last 8 are kept.
            if (KEYCODE_0 <= keyCode && keyCode <= KEYCODE_9) {
                // Example: query "1234567" plus key code 15 gives "12345678"; a further key code 9
                // gives "23456782".
                queryState.value = (queryState.value + (keyCode - KEYCODE_0)).takeLast(8)
                repo.search(queryState.value)
                tabState.value = "Library"
                return true
            }
        }
        // Non-TV devices, key-up events and non-digit keys fall through unconsumed.
        return false
    }

}
