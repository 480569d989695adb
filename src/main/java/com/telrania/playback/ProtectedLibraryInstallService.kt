/*
 * Foreground service that installs the default library in one background job and reports through
 * ProtectedDefaultSetup.state and its notification. A start with action "cancel" sets a flag,
 * disconnects the current download and stops the service if idle; any other start launches install
 * unless a job is running. install requires accepted terms, then gets an envelope (fetched for
 * "initial", otherwise the approved one), prepares it, swaps it in and records the install id and
 * release in engine settings. It then recovers, finishes, clears approval, reconciles and
 * re-selects the default font in BossRepository. Any failure leaves the existing library and
 * reports Cancelled or Setup failed.
 */
package com.telrania.playback

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import com.telrania.domain.Engine
import com.telrania.storage.protectedcatalog.DistributionInstaller
import java.net.HttpURLConnection
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the default-library setup that ProtectedDefaultSetup hands over ("mode" extra: initial,
 * update or redownload; action "cancel"): fetch or approved envelope, prepare, swap, commit, finish.
 */
class ProtectedLibraryInstallService : Service() {
    /**
     * IO because install blocks on downloads and files; onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Set by onStartCommand and read by the install job's cancel check on an IO thread.
     */
    @Volatile private var cancelled = false
    /**
     * The latest connection from the installer, so a cancel can disconnect it and interrupt a
     * blocking download.
     */
    @Volatile private var connection: HttpURLConnection? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this, "library", "Default library")
        // Progress updates notify with the same id 3, so they replace this notification.
        startForeground(3, notification("Starting…"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "cancel") {
            cancelled = true
            connection?.disconnect()
            // With no job running, a cancel stops the service at once; otherwise the job stops it
            // when install returns.
            if (job?.isActive != true) stopSelf()
        } else if (job?.isActive != true) {
            // A start while a job is running is ignored, including its mode.
            val mode = intent?.getStringExtra("mode") ?: "initial"
            job = scope.launch {
                install(applicationContext, mode)
                // install catches every Exception, so the service stops after success and failure
                // alike.
                withContext(Dispatchers.Main) { stopSelf() }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun install(c: Context, mode: String) {
        val prefs = c.getSharedPreferences("protected-default-setup", Context.MODE_PRIVATE)
        val setup = ProtectedDefaultSetup
        try {
            DefaultLibraryTerms.requireAccepted(c)
            val installer = DistributionInstaller(
                c,
                { check(!cancelled && !setup.cancellationRequested()) { "Download cancelled; existing library preserved" } },
                { phase, message, done, total ->
                    setup.state.value = setup.state.value.copy(phase = phase, message = message, done = done, total = total)
                    getSystemService(NotificationManager::class.java).notify(3, notification(message))
                },
                { connection = it },
            )
            // "initial" fetches a new envelope; "update" and "redownload" use one approved
            // earlier.
            val envelope = if (mode == "initial") installer.fetch() else setup.approvedEnvelope(c, mode)
            val prepared = installer.prepare(envelope, mode == "redownload")
            // A fresh install id each run, written to engine settings below.
            val installId = UUID.randomUUID().toString()
            setup.swap(c, prepared, installId)
            // The engine settings record is the commit point that recover() and reconcileCommitted() check.
            Engine.call("set", "key" to "protected_install_id", "value" to installId)
            Engine.call("set", "key" to "protected_release", "value" to prepared.token)
            setup.recover(c)
            installer.finish(prepared)
            setup.clearApproval(c)
            // commit() writes synchronously, so the inactive mark is stored before
            // reconcileCommitted runs.
            prefs.edit().putBoolean("active", false).commit()
            setup.reconcileCommitted(c)
            val repo = BossRepository.get(c)
            val tree = setup.root(c)
            // The new library's default font, addressed inside the installed tree.
            val font = DocumentsContract.buildDocumentUriUsingTree(tree, "root/ProtectedDefaultLibrary/sf2/${prepared.defaultFont}").toString()
            val s = repo.state.value
            // Fonts whose URI is not under the tree count as personal.
            val personal = s.fonts.map { it.uri.toString() }.filterNot { it.startsWith("$tree/") }
            // The only installed candidate, and the fallback, is the new default font.
            repo.font(DefaultFontSelection.choose(s.font, listOf(font), personal, font))
            repo.refreshPersonalFonts()
            setup.state.value = setup.state.value.copy(active = false, phase = "Ready to sing", message = "Default library downloaded", done = 0, total = 0)
        } catch (failure: Exception) {
            prefs.edit().putBoolean("active", false).commit()
            // Cancellation is told apart from other failures by either flag, not by the exception
            // type.
            val stopped = cancelled || setup.cancellationRequested()
            setup.state.value = setup.state.value.copy(
                active = false,
                phase = if (stopped) "Cancelled" else "Setup failed",
                message = if (stopped) "Download cancelled; existing library preserved" else failure.message ?: "Setup failed; existing library preserved",
                done = 0,
                total = 0,
            )
        }
    }

    /**
     * Ongoing notification whose Cancel action sends the "cancel" action back to this service.
     */
    private fun notification(message: String): Notification = NotificationCompat.Builder(this, "library")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("TelraNia default library")
        .setContentText(message)
        .setOngoing(true)
        .addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Cancel",
            PendingIntent.getService(this, 3, Intent(this, ProtectedLibraryInstallService::class.java).setAction("cancel"), PendingIntent.FLAG_IMMUTABLE),
        ).build()
}
