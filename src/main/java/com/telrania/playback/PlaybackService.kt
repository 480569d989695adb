/*
 * Runs a foreground service that mirrors the shared repository's playback state into a media
 * session and a notification, and sends controls from either back into the repository. onCreate
 * must run its steps in order: fetch the repository, create the channel, activate the session,
 * register the audio listeners, go foreground, then collect state. Each emitted state rebuilds the
 * session state and re-posts notification 1. Notification buttons return as start intents that
 * onStartCommand dispatches.
 */
package com.telrania.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.media.AudioDeviceCallback
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlaybackService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var repo: BossRepository
    lateinit var session: MediaSessionCompat
    /**
     * Pauses only when no remote output is set, so unplugging headphones stops local sound but
     * leaves remote playback running.
     */
    private val noisy = object : BroadcastReceiver() { override fun onReceive(c: android.content.Context, i: android.content.Intent) { if (repo.remoteOutput == null) repo.transport("pause") } }
    /**
     * Any removed audio device triggers the same pause rule, whichever device it was.
     */
    private val routes = object : AudioDeviceCallback() { override fun onAudioDevicesRemoved(devices: Array<out android.media.AudioDeviceInfo>) { if (repo.remoteOutput == null) repo.transport("pause") } }
    override fun onBind(intent: android.content.Intent?): IBinder? = null
    override fun onCreate() { super.onCreate(); repo = BossRepository.get(this); createNotificationChannel(this, "playback", "Karaoke playback")
        // The repository's seek takes an offset, so the session's absolute target becomes a delta:
        // at position 12000, a seek to 15000 sends 3000.
        session = MediaSessionCompat(this, "TelraNia").apply { setCallback(object : MediaSessionCompat.Callback() { override fun onPlay() { repo.transport("resume") }; override fun onPause() { repo.transport("pause") }; override fun onStop() { repo.transport("stop") }; override fun onSkipToNext() { repo.next() }; override fun onSeekTo(pos: Long) { val s = repo.state.value; repo.seek(pos.toDouble() - s.position) } }); isActive = true }
        registerReceiver(noisy, android.content.IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)); getSystemService(android.media.AudioManager::class.java).registerAudioDeviceCallback(routes, null)
        // Speed is the tempo while playing and 0 otherwise, so session clients do not advance the
        // position while paused. Re-posting under id 1 replaces the foreground notification.
        startForeground(1, notification()); scope.launch { repo.state.collect { s -> session.setPlaybackState(PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SEEK_TO).setState(if (s.status == "playing") PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED, s.position.toLong(), if (s.status == "playing") s.settings.tempo.toFloat() else 0f).build()); getSystemService(NotificationManager::class.java).notify(1, notification()) } }
    }
    /**
     * Each button targets this service with its action name, and the name's hash is the request
     * code; onStartCommand reads the name back.
     */
    private fun action(name: String): PendingIntent = PendingIntent.getService(this, name.hashCode(), Intent(this, PlaybackService::class.java).setAction(name), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    /**
     * With nothing current the title shows standby. The first button flips between pause and
     * resume by status, and compact view shows all three buttons in the order they are added.
     */
    fun notification(): Notification { val s = repo.state.value; val current = s.current; return NotificationCompat.Builder(this, "playback").setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(current?.title ?: "TelraNia standby").setContentText(if (current?.user == true) "User added · ${s.status}" else s.status).setOngoing(s.status == "playing").addAction(android.R.drawable.ic_media_pause, if (s.status == "playing") "Pause" else "Resume", action(if (s.status == "playing") "pause" else "resume")).addAction(android.R.drawable.ic_media_next, "Next", action("next")).addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action("stop")).setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0,1,2)).build() }
    /**
     * Null or unknown actions do nothing, and START_NOT_STICKY keeps the system from recreating
     * the service after a kill.
     */
    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int { when (intent?.action) { "pause", "resume", "stop" -> repo.transport(intent.action!!); "next" -> repo.next() }; return START_NOT_STICKY }
    /**
     * Cancelling the scope first stops state collection before the session is released, and the
     * rest undoes onCreate's registrations.
     */
    override fun onDestroy() { scope.cancel(); session.release(); unregisterReceiver(noisy); getSystemService(android.media.AudioManager::class.java).unregisterAudioDeviceCallback(routes); super.onDestroy() }
}
/**
 * Runs on every onCreate; low importance posts without sound.
 */
fun createNotificationChannel(context: android.content.Context, id: String, name: String) { context.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW)) }
