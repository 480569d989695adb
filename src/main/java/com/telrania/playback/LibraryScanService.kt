/*
 * Runs the BossRepository library scan as a foreground service: onCreate posts notification 2 and
 * rewrites its text from the repository state message while scanning. Each start intent starts the
 * scan, or cancels it when its action is "cancel", as sent by the notification's Cancel button.
 */
package com.telrania.playback

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Foreground scan service with persistent notification/progress and cancellation. */
class LibraryScanService : Service() {
    private lateinit var repo: BossRepository
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the Main dispatcher runs the
     * state collector on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        repo = BossRepository.get(this)
        createNotificationChannel(this, "scan", "Library scan")
        // Id 2 is reused by notify below, so each update replaces this notification instead of
        // adding one.
        startForeground(2, notification("Starting scan…"))
        scope.launch {
            repo.state.collect { s ->
                if (s.scanning) getSystemService(NotificationManager::class.java).notify(2, notification(s.message))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "cancel") repo.cancelScan() else repo.startScan()
        // Not restarted after the system kills it; a new intent is needed to scan again.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when a time-limited foreground service runs out of time; the scan is
     * cancelled before the service stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        repo.cancelScan()
        stopSelf()
    }

    override fun onDestroy() {
        // Ends the state collection launched in onCreate.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null

    private fun notification(msg: String): Notification = NotificationCompat.Builder(this, "scan")
        .setSmallIcon(android.R.drawable.ic_menu_search)
        .setContentTitle("TelraNia library scan")
        .setContentText(msg)
        .setOngoing(true)
        .addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Cancel",
            PendingIntent.getService(
                this,
                2,
                Intent(this, LibraryScanService::class.java).setAction("cancel"),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        ).build()
}
