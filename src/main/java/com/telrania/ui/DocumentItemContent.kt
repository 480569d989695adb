package com.telrania.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telrania.playback.BossRepository
import com.telrania.storage.Document

class DocumentItemContent(
    private val items: List<Document>,
    private val repo: BossRepository,
    private val showFonts: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, which must match the list the lazy scope was given.
        val doc = items[index]
        val name = doc.name
        // Keyed on repo and doc so a recycled row gets a fresh action; showFonts is not a key, so a
        // new state object keeps the old one.
        val onClick = remember(repo, doc) {
            FontSelectAction(repo, doc, showFonts)
        }
        BossButton(name, onClick = onClick)
    }
}
