package com.telrania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telrania.domain.PlaybackSettings
import com.telrania.playback.BossRepository

private val mint = Color(0xFF39E2B8)

private fun settingsFlag(state: MutableState<Boolean>): Boolean =
  state.value

private fun setSettingsFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Playback settings adjusters; each step is clamped to its allowed range.
private fun lowerLyricOffset(repository: BossRepository, settings: PlaybackSettings) {
  // Steps by 50 down to -10000. Floating subtraction means a value that starts off the 50 grid
  // stays off it. For example, -9980 goes to -10000 after one press and then stays there.
  repository.settings(settings.copy(lyricOffset = (settings.lyricOffset - 50).coerceAtLeast(-10000.0)))
}

private fun raiseLyricOffset(repository: BossRepository, settings: PlaybackSettings) {
  repository.settings(settings.copy(lyricOffset = (settings.lyricOffset + 50).coerceAtMost(10000.0)))
}

private fun lowerGain(repository: BossRepository, settings: PlaybackSettings) {
  // Repeated 0.05 steps in binary floating point can end slightly off zero, such as 1.4e-17,
  // instead of exactly 0.0. The floor only stops it going negative.
  repository.settings(settings.copy(gain = (settings.gain - 0.05).coerceAtLeast(0.0)))
}

private fun raiseGain(repository: BossRepository, settings: PlaybackSettings) {
  repository.settings(settings.copy(gain = (settings.gain + 0.05).coerceAtMost(1.0)))
}

private fun raiseTempo(repository: BossRepository, settings: PlaybackSettings) {
  repository.settings(settings.copy(tempo = (settings.tempo + 0.05).coerceAtMost(2.0)))
}

private fun lowerTempo(repository: BossRepository, settings: PlaybackSettings) {
  // Tempo stays in 0.5..2.0. From 0.52 a step down gives 0.47, which is clamped to 0.5.
  repository.settings(settings.copy(tempo = (settings.tempo - 0.05).coerceAtLeast(0.5)))
}

private fun lowerKey(repository: BossRepository, settings: PlaybackSettings) {
  // Key moves in whole steps within -12..12, so it stays within one octave either way.
  repository.settings(settings.copy(key = (settings.key - 1).coerceAtLeast(-12)))
}

private fun raiseKey(repository: BossRepository, settings: PlaybackSettings) {
  repository.settings(settings.copy(key = (settings.key + 1).coerceAtMost(12)))
}

private fun lowerMelodyChannel(repository: BossRepository, settings: PlaybackSettings) {
  repository.settings(settings.copy(melodyChannel = (settings.melodyChannel - 1).coerceAtLeast(0)))
}

private fun raiseMelodyChannel(repository: BossRepository, settings: PlaybackSettings) {
  // Melody channel stays in 0..127. Each press reads the passed-in settings, so the step is
  // applied to that snapshot.
  repository.settings(settings.copy(melodyChannel = (settings.melodyChannel + 1).coerceAtMost(127)))
}

// Mutes the melody when audible, restores it to full gain when muted.
private fun toggleMelody(repository: BossRepository, settings: PlaybackSettings) {
  // Any nonzero melody gain counts as audible, so 0.3 goes to 0.0. A later toggle then restores
  // 1.0, not 0.3.
  repository.settings(settings.copy(melodyGain = if (settings.melodyGain == 0.0) 1.0 else 0.0))
}

@Composable
private fun Stepper(
  title: String,
  value: String,
  onDecrease: () -> Unit,
  onIncrease: () -> Unit,
  enabled: Boolean = true,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weighted column takes the spare width, which keeps both buttons at the right edge.
    Column(modifier = Modifier.weight(1f)) {
      Text(title)
      Text(value, color = mint)
    }
    BossButton("−", enabled, onDecrease)
    BossButton("+", enabled, onIncrease)
  }
}
