package com.telrania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrania.playback.BossState
import com.telrania.playback.stageModel

/**
 * Defaults to false, so without a provider the phone or tablet sizing applies; static, so changing
 * the value recomposes everything below the provider.
 */
internal val tvMode = staticCompositionLocalOf { false }

internal val mint = Color(0xFF39E2B8)

@Composable
private fun Stage(state: BossState) {
    val model = stageModel(state)
    val tv = tvMode.current
    // Screens taller than 500 dp get the 24 sp lyric size; shorter ones use 20 sp unless TV mode
    // forces 42 sp.
    val tall = LocalConfiguration.current.screenHeightDp > 500
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111E32))
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // With no lyric lines, the title and subtitle are shown in their place.
            if (model.lines.isEmpty()) {
                Text(
                    model.title,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(model.subtitle, color = mint)
            } else {
                for (line in model.lines) {
                    // Sung part in the fragment's own color, the rest in white (dimmed while upcoming)
                    val annotated = buildAnnotatedString {
                        for (frag in line.fragments) {
                            withStyle(SpanStyle(color = Color(frag.color), fontWeight = FontWeight.Bold)) {
                                // Characters before index `sung` are drawn bold in the fragment's
                                // color; take clamps, so a `sung` past the text length colors the
                                // whole fragment and a zero colors none.
                                append(frag.text.take(frag.sung))
                            }
                            withStyle(SpanStyle(color = Color.White.copy(alpha = if (line.upcoming) 0.6f else 1f))) {
                                // drop pairs with take at the same index, so each fragment's text
                                // is emitted exactly once, split between the two spans.
                                append(frag.text.drop(frag.sung))
                            }
                        }
                    }
                    Text(
                        annotated,
                        fontSize = if (tv) 42.sp else if (tall) 24.sp else 20.sp,
                        maxLines = 2,
                    )
                    // The ruby line is drawn under its lyric only when it has non-blank text.
                    if (line.ruby.isNotBlank()) {
                        Text(line.ruby, fontSize = 14.sp, color = Color.LightGray)
                    }
                }
            }
            if (model.pips.isNotEmpty()) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // One dot per pip: mint when done, gray otherwise, in list order.
                    for (done in model.pips) Text("● ", color = if (done) mint else Color.Gray)
                }
            }
            if (model.footer.isNotEmpty()) {
                Text(
                    model.footer,
                    fontSize = 12.sp,
                    color = Color.LightGray,
                )
            }
        }
    }
}
