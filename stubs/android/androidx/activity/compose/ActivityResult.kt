// Stand-in for androidx.activity.compose's BackHandler and rememberLauncherForActivityResult
// (androidx.activity-compose), kept by the stubbed ComponentActivity that hosts the composition.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Both functions cast LocalContext to ComponentActivity and fail on any other context, where the
 * library looks up dispatcher and registry owners instead.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val current by rememberUpdatedState(onBack)
    val activity = LocalContext.current as ComponentActivity
    val callback = remember { ComponentActivity.BackCallback(enabled) { current() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) { activity.backCallbacks += callback; onDispose { activity.backCallbacks -= callback } }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ActivityResultLauncher<I> {
    val current by rememberUpdatedState(onResult)
    val currentContract by rememberUpdatedState(contract)
    val activity = LocalContext.current as ComponentActivity
    val request = remember(activity) { activity.register { code, data -> current(currentContract.parseResult(code, data)) } }
    DisposableEffect(activity) { onDispose { activity.results -= request } }
    return remember(activity) {
        object : ActivityResultLauncher<I>() {
            @Suppress("DEPRECATION")
            override fun launch(input: I) = activity.startActivityForResult(currentContract.createIntent(activity, input), request)
        }
    }
}
