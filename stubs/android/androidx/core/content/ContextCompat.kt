// Stand-in for androidx.core.content.ContextCompat (androidx.core): hands on to Context.startForegroundService.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    /**
     * Below API 26 the library calls startService instead.
     */
    @JvmStatic fun startForegroundService(context: Context, intent: Intent) { context.startForegroundService(intent) }
}
