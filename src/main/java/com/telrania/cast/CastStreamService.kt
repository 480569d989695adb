/*
 * Foreground service that keeps the CPU awake and Wi-Fi in high-performance mode while casting. It
 * shows an ongoing notification whose Disconnect action starts this service again with a
 * "disconnect" action. onCreate posts the notification, acquires both locks and publishes the
 * instance. onDestroy clears the instance, releases the locks and ends an active cast. health()
 * reads the published instance to report whether the service runs and whether each lock is held.
 */
package com.telrania.cast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import org.json.JSONObject

class CastStreamService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        /**
         * Volatile so that health(), called from any thread, sees the instance set in onCreate and
         * cleared in onDestroy.
         */
        @Volatile
        private var instance: CastStreamService? = null

        fun health(): JSONObject = JSONObject()
            .put("running", instance != null)
            .put("cpu_lock_held", instance?.wakeLock?.isHeld == true)
            .put("wifi_lock_held", instance?.wifiLock?.isHeld == true)
    }
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("cast", "Live Cast", NotificationManager.IMPORTANCE_LOW))
        // The action targets this service rather than an activity, so tapping it reaches
        // onStartCommand.
        val disconnect = PendingIntent.getService(this, 9, Intent(this, CastStreamService::class.java).setAction("disconnect"), PendingIntent.FLAG_IMMUTABLE)
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.let { PendingIntent.getActivity(this, 10, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val notification = NotificationCompat.Builder(this, "cast").setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("TelraNia casting").setContentText("Live stage and silent standby")
            .setOngoing(true).setContentIntent(launch)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Disconnect", disconnect)
            .build()
        startForeground(9, notification)
        // Without reference counting, a single release frees the lock however often it was
        // acquired; it is held with no timeout until onDestroy.
        wakeLock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelraNia:Cast").apply { setReferenceCounted(false); acquire() }
        wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TelraNia:Cast")
            .apply { setReferenceCounted(false); acquire() }
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "disconnect") CastController.disconnect()
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        wifiLock?.takeIf { it.isHeld }?.release()
        wakeLock?.takeIf { it.isHeld }?.release()
        // If the service stops while a cast is still active, the cast is ended with a message
        // asking the user to reconnect.
        if (CastController.state.value.active) CastController.disconnect("Cast service stopped; reconnect")
        super.onDestroy()
    }
}
