/*
 * Runs the app update download as a foreground service with a progress notification.
 * onStartCommand either passes a cancel action on to AppUpdates, or enters the foreground and
 * launches AppUpdates.runDownload on an IO coroutine. That download's progress callback refreshes
 * the notification. When the coroutine ends by success, failure or cancellation, the service
 * leaves the foreground and stops itself. A timeout, or destruction while a download is running,
 * cancels the download.
 */
package com.telrania.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppUpdateService : Service() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var task: Job? = null
  companion object {
    /**
     * Tries the normal launcher intent first, then the leanback intent used on TV. As a last
     * resort it builds an explicit MainActivity class name with any .testbuild suffix removed from
     * the package name.
     */
    fun launchIntent(context: Context): Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      ?: context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
      ?: Intent().setClassName(context.packageName, context.packageName.removeSuffix(".testbuild") + ".MainActivity")
  }

  override fun onBind(intent: Intent?): IBinder? = null
  override fun onCreate() { super.onCreate(); getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("app-updates", "App downloads", NotificationManager.IMPORTANCE_LOW)) }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "cancel") { AppUpdates.cancel(); return START_NOT_STICKY }
    // startForeground is called before the download begins; on Q and later it also declares the
    // data sync service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(731, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else startForeground(731, notification())
    // A repeated start while the job is still active keeps the existing download instead of
    // launching a second one.
    if (task?.isActive != true) task = scope.launch {
      try { AppUpdates.runDownload(this@AppUpdateService) { done, total -> getSystemService(NotificationManager::class.java).notify(731, notification(done, total)) } }
      finally { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    }
    return START_NOT_STICKY
  }

  private fun notification(done: Long = 0L, total: Long = 0L): Notification {
    val open = PendingIntent.getActivity(this, 731, launchIntent(this), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val stop = PendingIntent.getService(this, 732, Intent(this, AppUpdateService::class.java).setAction("cancel"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    return Notification.Builder(this, "app-updates").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("TelraNia app update")
      .setContentText(if (total == 0L) "Preparing download" else "${done * 100 / total}% downloaded")
      .setProgress(100, if (total > 0) (done * 100 / total).toInt() else 0, total == 0L)
      .setContentIntent(open).addAction(Notification.Action.Builder(null, "Cancel", stop).build()).setOngoing(true).build()
  }

  override fun onTimeout(startId: Int, fgsType: Int) { AppUpdates.cancel(); stopForeground(Service.STOP_FOREGROUND_REMOVE); stopSelf() }
  override fun onDestroy() { if (AppUpdates.state.value.downloading) AppUpdates.cancel(); scope.cancel(); super.onDestroy() }
}
