package com.ixvenix.ixvenix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * Foreground service that keeps the LineChit process at foreground importance
 * for the duration of a screen-share call.
 */
class ScreenShareService : Service() {

  companion object {
    const val ACTION_START = "com.ixvenix.ixvenix.action.START_SCREEN_SHARE"
    const val ACTION_STOP  = "com.ixvenix.ixvenix.action.STOP_SCREEN_SHARE"

    private const val NOTIF_ID   = 7102
    private const val CHANNEL_ID = "linechit_screen_share"

    /**
     * Set true only after startForeground succeeds. It is shared by every caller in the process.
     */
    private val running = AtomicBoolean(false)

    @JvmStatic
    fun isRunning(): Boolean = running.get()

    @JvmStatic
    fun start(context: Context) {
      val intent = Intent(context, ScreenShareService::class.java).apply {
        action = ACTION_START
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On Android 8+ this requires startForeground soon after, which onStartCommand does.
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    @JvmStatic
    fun stop(context: Context) {
      val intent = Intent(context, ScreenShareService::class.java).apply {
        action = ACTION_STOP
      }
      // If startService throws, for example under background start limits, the service is stopped
      // directly instead.
      try {
        context.startService(intent)
      } catch (_: Throwable) {
        try { context.stopService(Intent(context, ScreenShareService::class.java)) } catch (_: Throwable) {}
      }
      // Cleared at once rather than waiting for onDestroy.
      running.set(false)
    }

    /**
     * Start the service then block (up to [timeoutMs]) until onStartCommand confirms.
     * Returns true when the service is confirmed running, false on timeout.
     */
    @JvmStatic
    fun startAndAwait(context: Context, timeoutMs: Long = 1500L): Boolean {
      // Blocks the calling thread. onStartCommand runs on the main thread, so callers wait on
      // another thread.
      if (isRunning()) return true
      start(context)
      val deadline = System.currentTimeMillis() + timeoutMs
      while (!isRunning() && System.currentTimeMillis() < deadline) {
        // An interrupt ends the wait early, and the current state is returned.
        try { Thread.sleep(25) } catch (_: InterruptedException) { break }
      }
      return isRunning()
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Handled before any notification work, so a stop never enters the foreground. A restart by
    // the system passes a null intent; no share outlives the process, so it stops too.
    if (intent == null || intent.action == ACTION_STOP) {
      stopSelfSafe()
      return START_NOT_STICKY
    }

    ensureChannel()
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    // FLAG_IMMUTABLE is mandatory on Android 12+.
    val pi = PendingIntent.getActivity(
      this, 0, launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notif = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Sharing screen")
      .setContentText("LineChit is sharing your screen — tap to return to the call")
      .setSmallIcon(R.drawable.ic_stat_call)
      .setOngoing(true)
      .setContentIntent(pi)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()

    // If both startForeground attempts fail, running stays false and startAndAwait reports a
    // timeout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        // mediaProjection type required on Android 10+ to allow
        // MediaProjectionManager.getMediaProjection() at runtime.
        startForeground(
          NOTIF_ID,
          notif,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        )
      } catch (t: Throwable) {
        Log.e("ScreenShareService", "startForeground failed", t)
        try {
          @Suppress("DEPRECATION")
          startForeground(NOTIF_ID, notif)
        } catch (t2: Throwable) {
          Log.e("ScreenShareService", "startForeground fallback failed", t2)
          stopSelf()
          return START_NOT_STICKY
        }
      }
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIF_ID, notif)
    }
    running.set(true)
    // After a restart the system passes a null intent, which stops the service above.
    return START_STICKY
  }

  override fun onDestroy() {
    running.set(false)
    super.onDestroy()
  }

  private fun ensureChannel() {
    // Channels exist only on Android 8+. Recreating the same id only updates its name and
    // description.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NotificationManager::class.java) ?: return
    val ch = NotificationChannel(
      CHANNEL_ID, "Screen sharing",
      NotificationManager.IMPORTANCE_LOW,
    )
    ch.description = "Shown while LineChit shares your screen during a call"
    nm.createNotificationChannel(ch)
  }

  private fun stopSelfSafe() {
    running.set(false)
    try {
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (_: Throwable) {}
    stopSelf()
  }
}
