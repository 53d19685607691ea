/*
 * Keeps the service alive through a chain of alarms: schedule arms a wake-up alarm 3 seconds
 * ahead. Each firing runs onReceive, which on a worker thread polls once for calls and restarts
 * KeepAliveService when a background token is stored. Whether or not the token exists, the finally
 * block re-arms the alarm, so the chain continues until cancel removes it.
 */
package com.ixvenix.ixvenix

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock

/**
 * Alarm receiver that polls for calls once, restarts [KeepAliveService]
 * and reschedules itself.
 */
class KeepAliveWatchdog : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent?) {
    val app = ctx.applicationContext
    // goAsync keeps the broadcast alive after onReceive returns, until pending.finish() runs in
    // the finally block.
    val pending = goAsync()
    Thread {
      var wl: PowerManager.WakeLock? = null
      try {
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The partial wake lock keeps the CPU running during the poll and is timed at 15 seconds,
        // so it ends even if release is skipped.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "linechit:call_watchdog").apply {
          acquire(15_000L)
        }
      } catch (_: Throwable) {}
      try {
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val token = prefs.getString("flutter.linechit_bg_token", null)
        // Without a stored token nothing is polled or started, but the finally block still re-arms
        // the alarm.
        if (token.isNullOrBlank()) return@Thread
        try { NativeCallPoller.pollOnce(app) } catch (_: Throwable) {}
        try { KeepAliveService.ensureStarted(app) } catch (_: Throwable) {}
      } catch (_: Throwable) {
      } finally {
        // Release is checked with isHeld, because the 15-second timeout may already have released
        // the lock.
        try { wl?.let { if (it.isHeld) it.release() } } catch (_: Throwable) {}
        try { schedule(app) } catch (_: Throwable) {}
        try { pending.finish() } catch (_: Throwable) {}
      }
    }.start()
  }

  companion object {
    private const val REQ = 7101
    private const val INTERVAL_MS = 3000L

    fun schedule(ctx: Context) {
      try {
        val app = ctx.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(app)
        // The alarm fires 3000 ms after now on the elapsed-realtime clock, waking the device. If
        // the exact alarm is refused with SecurityException, an inexact allow-while-idle alarm is
        // used. Any other failure falls back to a plain set.
        val trigger = SystemClock.elapsedRealtime() + INTERVAL_MS
        try {
          am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi)
        } catch (_: SecurityException) {
          am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi)
        }
      } catch (_: Throwable) {
        try {
          val app = ctx.applicationContext
          val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
          am.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            pending(app),
          )
        } catch (_: Throwable) {}
      }
    }

    fun cancel(ctx: Context) {
      try {
        val app = ctx.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(app))
      } catch (_: Throwable) {}
    }

    /**
     * The request code and intent are the same each time, so each schedule replaces the previous
     * alarm and cancel matches it.
     */
    private fun pending(app: Context): PendingIntent {
      val i = Intent(app, KeepAliveWatchdog::class.java)
      return PendingIntent.getBroadcast(
        app,
        REQ,
        i,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
