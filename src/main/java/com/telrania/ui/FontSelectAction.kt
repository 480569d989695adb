package com.telrania.ui

import androidx.compose.runtime.MutableState
import com.telrania.playback.BossRepository
import com.telrania.storage.Document

/**
 * Click handler for one font document: passes its URI string to the repository, then sets the
 * shared flag false to close the list.
 */
class FontSelectAction(
    private val repo: BossRepository,
    private val doc: Document,
    private val showFonts: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val uri = doc.uri.toString()
        repo.font(uri)
        // hide the font list once a font is picked
        showFonts.value = false
    }
}
