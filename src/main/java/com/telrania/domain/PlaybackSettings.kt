/*
 * Holds playback settings and maps them to and from the engine's JSON keys.
 */
package com.telrania.domain

import org.json.JSONObject

data class PlaybackSettings(
    val tempo: Double = 1.0,
    val key: Int = 0,
    val melodyChannel: Int = 0,
    val melodyGain: Double = 1.0,
    val lyricOffset: Double = 0.0,
    val gain: Double = 0.6
) {
    /**
     * soundfont is always sent as an explicit null. lyricOffset goes out under the key
     * lyric_offset_ms.
     */
    fun json() = JSONObject().put("soundfont", JSONObject.NULL).put("tempo_multiplier", tempo)
        .put("transpose_semitones", key).put("melody_channel", melodyChannel).put("melody_gain", melodyGain)
        .put("lyric_offset_ms", lyricOffset).put("master_gain", gain)
    /**
     * Missing keys fall back to the same defaults as the constructor, so from on an empty object
     * equals PlaybackSettings().
     */
    companion object { fun from(j: JSONObject) = PlaybackSettings(j.optDouble("tempo_multiplier", 1.0), j.optInt("transpose_semitones", 0), j.optInt("melody_channel", 0), j.optDouble("melody_gain", 1.0), j.optDouble("lyric_offset_ms", 0.0), j.optDouble("master_gain", .6)) }
}
