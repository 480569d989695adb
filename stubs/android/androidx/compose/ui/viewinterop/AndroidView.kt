// Stand-in for Compose's Android-only AndroidView: a Skia scene cannot draw an Android View, so the
// view is shown as a plain button labelled with its text (or content description) that performs its click.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    // Text changes show only after recomposition; Compose draws the view live.
    val label = (view as? TextView)?.text?.toString().orEmpty().ifEmpty { view.contentDescription?.toString() ?: view.javaClass.simpleName }
    TextButton(onClick = { view.performClick() }, modifier, enabled = view.isEnabled) { Text(label) }
}
