package com.telrania.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

private const val MIN_SPLASH_MS = 3_000L

private val tvMode = staticCompositionLocalOf { false }

private val mint = Color(0xFF39E2B8)

// Splash brand overlay: once the entry animation is complete it stays for at least
// MIN_SPLASH_MS, then fades out and is removed from the composition.
@Composable
private fun StartupBrand(
    micRes: Int,
    logoRes: Int,
    large: Boolean,
    entryComplete: Boolean,
) {
    // Starts fully opaque so the overlay covers the screen from the first frame; the fade only
    // ever moves it toward 0.
    val alpha = remember { Animatable(1f) }
    // Keyed on entryComplete, so a change cancels a pending delay or fade and restarts; while
    // false nothing runs and the overlay stays opaque.
    LaunchedEffect(entryComplete) {
        if (!entryComplete) return@LaunchedEffect
        // Waits for one frame before the timer, so the 3,000 ms minimum counts from a drawn frame
        // rather than from launch of the effect.
        withFrameNanos { }
        kotlinx.coroutines.delay(MIN_SPLASH_MS)
        alpha.animateTo(0f, tween(250))
    }
    // Once the 250 ms fade reaches 0 the overlay leaves the composition entirely instead of
    // sitting invisible over the content.
    if (alpha.value <= 0f) return

    Box(
        Modifier
            .fillMaxSize()
            .alpha(alpha.value)
            .background(Color(if (large) 0xFF0B1423 else 0xFF061324)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A resource id of 0 is treated as "no image", so either picture can be left out
            // without a failed lookup.
            if (micRes != 0) {
                Image(
                    painter = painterResource(micRes),
                    contentDescription = "TelraNia microphone",
                    modifier = Modifier.size(if (large) 280.dp else 230.dp)
                )
            }
            if (logoRes != 0) {
                Image(
                    painter = painterResource(logoRes),
                    contentDescription = "TelraNia",
                    modifier = Modifier
                        .width(if (large) 240.dp else 190.dp)
                        .height(if (large) 43.dp else 34.dp)
                )
            }
        }
    }
}
