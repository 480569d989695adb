// Stand-in for com.google.android.gms.cast.framework (play-services-cast-framework): CastContext, its
// SessionManager and CastSession, the CastState constants and listeners, and CastButtonFactory.
// Discovery sees the one receiver in CastDevice.nearby. The Cast button plays the route chooser
// with that one device: a tap starts a session on it. A session ends when the app ends it or when
// its TV leaves the network.
package com.google.android.gms.cast.framework

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.concurrent.CopyOnWriteArrayList

object CastState { const val NO_DEVICES_AVAILABLE = 1; const val NOT_CONNECTED = 2; const val CONNECTING = 3; const val CONNECTED = 4 }

fun interface CastStateListener { fun onCastStateChanged(newState: Int) }

abstract class Session

class CastSession internal constructor(val castDevice: CastDevice?) : Session() {
    val sessionId = "session-${System.nanoTime()}"
    val remoteMediaClient: RemoteMediaClient? = castDevice?.let(::RemoteMediaClient)
}

interface SessionManagerListener<T : Session> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class SessionManager internal constructor(private val changed: () -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<SessionManagerListener<CastSession>>()
    var currentCastSession: CastSession? = null; private set

    /**
     * The type argument is ignored and every listener hears this stub's CastSession events, while
     * the real SessionManager uses it to choose which session class a listener is told about.
     */
    fun addSessionManagerListener(listener: SessionManagerListener<CastSession>, type: Class<CastSession>) { listeners += listener }

    fun endCurrentSession(stopCasting: Boolean) = end(0, stopCasting)

    internal fun start(device: CastDevice) {
        if (currentCastSession != null) return
        val session = CastSession(device)
        listeners.forEach { it.onSessionStarting(session) }
        main.post {
            if (CastDevice.nearby === device && currentCastSession == null) {
                currentCastSession = session; changed()
                listeners.forEach { it.onSessionStarted(session, session.sessionId) }
            } else listeners.forEach { it.onSessionStartFailed(session, 7) }
        }
    }

    internal fun end(error: Int, stopCasting: Boolean) {
        val session = currentCastSession ?: return
        currentCastSession = null
        listeners.forEach { it.onSessionEnding(session) }
        session.remoteMediaClient?.close()
        if (stopCasting) session.castDevice?.stop()
        changed()
        main.post { listeners.forEach { it.onSessionEnded(session, error) } }
    }
}

class CastContext private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<CastStateListener>()
    val sessionManager: SessionManager = SessionManager { main.post { listeners.forEach { it.onCastStateChanged(castState) } } }
    /**
     * This stub never reports CONNECTING, not even between a tap and the posted start, where the
     * real CastContext would.
     */
    val castState: Int get() = when {
        sessionManager.currentCastSession != null -> CastState.CONNECTED
        CastDevice.nearby == null -> CastState.NO_DEVICES_AVAILABLE
        else -> CastState.NOT_CONNECTED
    }

    fun addCastStateListener(listener: CastStateListener) { listeners += listener }

    companion object {
        private var shared: CastContext? = null

        /**
         * The context is ignored here, while the real getSharedInstance reads the app's options
         * provider through it.
         */
        @JvmStatic @Synchronized fun getSharedInstance(context: Context): CastContext = shared ?: CastContext().also { cast ->
            shared = cast
            // A TV that leaves the network takes its session with it (7: network error).
            CastDevice.watch { cast.main.post {
                val session = cast.sessionManager.currentCastSession
                if (session != null && session.castDevice !== CastDevice.nearby) cast.sessionManager.end(7, false)
                cast.listeners.forEach { it.onCastStateChanged(cast.castState) }
            } }
        }
    }
}

object CastButtonFactory {
    @JvmStatic fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        // A tap starts a session on the nearby device at once, with no chooser dialog like the one
        // the real button opens.
        button.setOnClickListener { CastDevice.nearby?.let { CastContext.getSharedInstance(context).sessionManager.start(it) } }
    }
}
