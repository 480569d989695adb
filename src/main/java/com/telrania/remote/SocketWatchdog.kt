package com.telrania.remote

import android.os.SystemClock
import java.net.Socket
import kotlinx.coroutines.delay

// Closes connections that have made no progress for five seconds
internal class SocketWatchdog(private val server: TvRemoteServer) {
    suspend fun run() {
        // Runs once per second. A connection idle for more than 5000 ms is closed within about 5
        // to 6 s of its last progress.
        while (server.enabled) { delay(1000); val now = SystemClock.elapsedRealtime(); server.progress.forEach { (socket: Socket, active) -> if (now - active > 5000) runCatching { socket.close() } }; if (!server.enabled) return }
    }
}
