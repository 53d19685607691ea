/*
 * At process start, the foreground flag in the Flutter shared preferences is reset. Only when a
 * non-blank background token is stored does it start the keep-alive pieces and a dedicated
 * HandlerThread that re-reads the token every second. Each tick calls NativeCallPoller.pollOnce
 * and re-ensures KeepAliveService. Clearing the token therefore stops the per-tick work, but the
 * thread and its one-second rescheduling keep running.
 */
package com.ixvenix.ixvenix

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread

// Application entry point. When a background token is stored, it starts the
// keep-alive service, schedules the watchdog and runs a process-level call poll
// loop without constructing a FlutterEngine.
class LineChitApplication : Application() {

    private var pollThread: HandlerThread? = null
    private var pollHandler: Handler? = null

    override fun onCreate() {
        super.onCreate()
        try {
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // A new process is not foreground until an Activity says otherwise.
            prefs.edit().putBoolean("flutter.lc_app_in_foreground", false).apply()

            val token = prefs.getString("flutter.linechit_bg_token", null)
            if (!token.isNullOrBlank()) {
                KeepAliveService.ensureStarted(this)
                KeepAliveWatchdog.schedule(this)
                startProcessPollLoop()
            }
        } catch (_: Throwable) {
            // Keep Application creation crash-free.
        }
    }

    private fun startProcessPollLoop() {
        // Repeated calls start only one poll thread, because pollHandler is assigned only here and
        // is checked first.
        if (pollHandler != null) return
        val thread = HandlerThread("lc-app-call-poll").also { it.start() }
        pollThread = thread
        val handler = Handler(thread.looper)
        pollHandler = handler
        handler.post(object : Runnable {
            override fun run() {
                try {
                    val prefs = getSharedPreferences(
                        "FlutterSharedPreferences", Context.MODE_PRIVATE,
                    )
                    val token = prefs.getString("flutter.linechit_bg_token", null)
                    if (!token.isNullOrBlank()) {
                        NativeCallPoller.pollOnce(this@LineChitApplication)
                        KeepAliveService.ensureStarted(this@LineChitApplication)
                    }
                } catch (_: Throwable) {
                    // Keep the process loop alive.
                }
                // Rescheduling sits outside the try, so a throwing poll still queues the next
                // tick. The delay counts from the end of each run, so a slow poll stretches the
                // period.
                handler.postDelayed(this, 1000L)
            }
        })
    }
}
