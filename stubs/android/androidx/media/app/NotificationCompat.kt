// Stand-in for androidx.media.app.NotificationCompat (androidx.media): MediaStyle, handed on to the
// framework's android.app.Notification.MediaStyle.
package androidx.media.app

import android.app.Notification
import android.support.v4.media.session.MediaSessionCompat

class NotificationCompat {
    /**
     * Lacks the library's cancel-button setters.
     */
    class MediaStyle : androidx.core.app.NotificationCompat.Style() {
        private val style = Notification.MediaStyle()
        fun setMediaSession(token: MediaSessionCompat.Token?) = apply { style.setMediaSession(token?.token) }
        fun setShowActionsInCompactView(vararg actions: Int) = apply { style.setShowActionsInCompactView(*actions) }
        override fun platform(): Notification.Style = style
    }
}
