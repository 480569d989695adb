package com.telrania.playback

/**
 * What a karaoke stage shows at one instant.
 * [footer] is empty when there is nothing playing.
 */
data class StageModel(
    val title: String,
    val subtitle: String,
    val lines: List<StageLine>,
    val pips: List<Boolean>,
    val footer: String,
)
