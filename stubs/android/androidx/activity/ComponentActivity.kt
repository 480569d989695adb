// Stand-in for androidx.activity.ComponentActivity (androidx.activity): a framework Activity that also
// keeps the back handlers and activity-result callbacks of its composition (see the compose folder).
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ComposeHost

open class ComponentActivity : Activity() {
    internal class BackCallback(var enabled: Boolean, val onBack: () -> Unit)
    internal val backCallbacks = mutableListOf<BackCallback>()
    internal val results = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var nextRequest = 1
    /**
     * Request codes run 1, 2, 3 and so on here, whereas the library's registry picks random ones.
     */
    internal fun register(onResult: (Int, Intent?) -> Unit) = nextRequest++.also { results[it] = onResult }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        @Suppress("DEPRECATION") if (callback != null) callback.onBack() else super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        results[requestCode]?.invoke(resultCode, data) ?: @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() { ComposeHost.of(this)?.close(); super.onDestroy() }
}
