package com.telrania.device

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The system's part for services, which Robolectric only records: each started service intent is
 * delivered to its service (created once, then onStartCommand); a service is destroyed on
 * stopService or stopSelf.
 */
object Services {
    private var app: Application? = null
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** The running instance of [type], if any. */
    fun <T : Service> get(type: Class<T>): T? = running[type.name]?.get()?.let(type::cast)

    /** Delivers every recorded start and stop until none is left; returns how many starts were delivered. */
    fun run(): Int {
        val application = RuntimeEnvironment.getApplication()
        if (app !== application) { app = application; running.clear() }
        val shadow = shadowOf(application)
        var delivered = 0
        while (true) {
            val start: Intent? = shadow.nextStartedService
            if (start != null) {
                val name = start.component!!.className
                val controller = running.getOrPut(name) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name, true, application.classLoader) as Class<Service>, start).create()
                }
                // Start ids come from one counter shared by all services and never reset, unlike
                // Android, which numbers each service's starts separately.
                controller.withIntent(start).startCommand(0, ++startId)
                delivered++
                continue
            }
            val stopped = shadow.nextStoppedService?.component?.className
                ?: running.entries.firstOrNull { shadowOf(it.value.get()).isStoppedBySelf }?.key
                ?: break
            running.remove(stopped)?.destroy()
        }
        return delivered
    }

    /**
     * Lets the app work until [done]: runs the main looper's due tasks, delivers services and gives
     * background threads time, for at most [timeoutMs] of real time.
     */
    fun until(timeoutMs: Long = 5_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            run()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }
}
