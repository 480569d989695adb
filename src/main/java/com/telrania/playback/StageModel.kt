/*
 * Builds one karaoke stage snapshot from the boss state and its lyrics JSON: title, subtitle, up
 * to two lyric lines, countdown pips and footer. The lyric-offset time picks the active line and,
 * for each fragment, how many drawn characters count as sung.
 */
package com.telrania.playback

import com.telrania.domain.Song
import com.telrania.domain.objects
import org.json.JSONObject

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

/**
 * Builds the karaoke stage model from the boss state.
 * The display reference [sourceMs] defaults to the current playback position.
 */
fun stageModel(state: BossState, sourceMs: Double = state.position): StageModel {
    /**
     * Offset time is clamped at zero; the footer clock uses the unshifted sourceMs.
     */
    val t = (sourceMs + state.settings.lyricOffset).coerceAtLeast(0.0)
    val lyrics = state.lyrics
    val lyricLines = lyrics?.optJSONArray("lines")?.objects() ?: emptyList()
    /**
     * With no line started yet, indexOfLast gives -1, so the first line shows early.
     */
    val lineIdx = lyricLines.indexOfLast { it.optDouble("start_ms") <= t }.coerceAtLeast(0)

    /**
     * No lines without a current song; otherwise the active line plus the next, marked upcoming.
     */
    val lines = state.current?.let { song ->
        lyricLines.drop(lineIdx).take(2).mapIndexed { shownIndex, line ->
            val frags = line.optJSONArray("fragments")?.objects() ?: emptyList()
            StageLine(
                fragments = frags.mapIndexed { fi, f ->
                    val text = f.optString("text")
                    val s = f.optDouble("start_ms")
                    val e = f.optDouble("end_ms")
                    // s=1000, e=2000, t=1500 gives 0.5; zero-length fragments jump to 1 at their
                    // start.
                    val p = if (e > s) ((t - s) / (e - s)).coerceIn(0.0, 1.0)
                    else if (t >= s) 1.0 else 0.0
                    // A run of parenthesized fragments gets one bracket at each end.
                    val open = if (f.optBoolean("parenthesized") &&
                        (fi == 0 || !frags[fi - 1].optBoolean("parenthesized"))) "(" else ""
                    val close = if (f.optBoolean("parenthesized") &&
                        (fi == frags.lastIndex || !frags[fi + 1].optBoolean("parenthesized"))) ")" else ""
                    // Only midi songs fill partly: "hello" at 0.5 gives 2 chars.
                    val sungChars = when {
                        song.midi -> (text.length * p).toInt()
                        t >= s -> text.length
                        else -> 0
                    }
                    val color = when (f.optString("speaker")) {
                        "w" -> 0xFFFF80BB.toInt()
                        "c" -> 0xFFFFD46A.toInt()
                        else -> 0xFF39E2B8.toInt()
                    }
                    // Opening bracket, 2 of 2 chars sung, closing bracket: sung = 1+2+1 = 4.
                    StageFragment(
                        open + text + close,
                        if (sungChars > 0) open.length + sungChars + (if (sungChars == text.length) close.length else 0) else 0,
                        color,
                    )
                },
                ruby = frags.map { it.optString("ruby") }
                    .filter { it.isNotBlank() && it != "null" }.joinToString(" "),
                upcoming = shownIndex > 0,
            )
        }
    } ?: emptyList()

    /**
     * Takes the first countdown whose anchor is 0–4000 ms ahead; at most 8 pips, each lit once t
     * reaches its time.
     */
    val pipMs = lyrics?.optJSONArray("countdowns")?.objects()
        ?.firstOrNull { t <= it.optDouble("anchor_ms") && it.optDouble("anchor_ms") - 4000 <= t }
        ?.optJSONArray("pip_ms")

    /**
     * For example, 75 s shows as 1:15.
     */
    val elapsed = (sourceMs / 1000).toInt()
    return StageModel(
        title = state.current?.title ?: "Ready for your next song",
        subtitle = when {
            state.current == null -> "Add to the queue or choose a song"
            state.preparing -> "Preparing…"
            lines.isEmpty() -> "No timed lyrics"
            else -> ""
        },
        lines = lines,
        pips = (0 until (pipMs?.length() ?: 0).coerceAtMost(8))
            .map { t >= pipMs!!.optDouble(it) },
        footer = when {
            state.current == null -> ""
            else -> "${elapsed / 60}:${
                (elapsed % 60).toString().padStart(2, '0')
            } · ${if (state.preparing) "Preparing" else state.status}" +
                if (state.current?.user == true) " · User added" else ""
        },
    )
}
