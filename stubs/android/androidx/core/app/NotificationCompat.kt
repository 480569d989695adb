// Stand-in for androidx.core.app.NotificationCompat (androidx.core): the builder members the app calls,
// handed on to the framework's android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Forwards each builder call to a framework Notification.Builder; the library's
 * NotificationCompat.Builder offers many more setters.
 */
open class NotificationCompat {
    abstract class Style { internal abstract fun platform(): Notification.Style }

    class Builder(context: Context, channelId: String) {
        private val b = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setStyle(style: Style?) = apply { b.setStyle(style?.platform()) }
        @Suppress("DEPRECATION")
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { b.addAction(icon, title, intent) }
        fun build(): Notification = b.build()
    }
}
