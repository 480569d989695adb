/*
 * Sets the engine's SoundFont to uri, then stores it in state.
 */
package com.telrania.playback

import com.telrania.domain.Engine

internal suspend fun BossRepository.applyFont(uri: String) {
    Engine.call("set", "key" to "soundfont", "value" to uri)
    update {
        it.copy(font = uri)
    }
}
