/*
 * Runs a foreground service that keeps the app process alive, and its companion object posts
 * message and incoming-call notifications. onStartCommand puts the service in the foreground, then
 * starts NativeCallPoller and schedules KeepAliveWatchdog. onTaskRemoved and onDestroy also
 * reschedule the watchdog, so an alarm can bring the service back. postIncomingCallFullScreen
 * posts the call banner with ringing. It then starts a main-thread loop that re-posts the banner
 * every 3.5 seconds while the Flutter preferences still hold an active or ringing call id.
 * cancelCall and dismissCallBanner end that loop and remove the banner, and cancelCall also clears
 * those ids.
 */
package com.ixvenix.ixvenix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

class KeepAliveService : Service() {

  /**
   * Binding is not supported; the service is only started.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // On Android O and later the channels must exist before the notification below is posted.
    ensureChannels(this)

    // Tapping the ongoing notification opens the app's launch activity.
    val tapIntent = PendingIntent.getActivity(
      this,
      0,
      packageManager.getLaunchIntentForPackage(packageName),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notif = NotificationCompat.Builder(this, CHANNEL_KEEP)
      .setContentTitle("LineChit is running")
      .setContentText("Waiting for calls & messages")
      .setSmallIcon(R.drawable.ic_stat_call)
      .setOngoing(true)
      .setContentIntent(tapIntent)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()

    // From Android Q the startForeground overload that takes a service type is used, and from
    // Android 14 remote messaging is declared along with data sync. On Android O and later,
    // startForegroundService in ensureStarted requires startForeground to be called promptly, so
    // it runs before any other work.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
      else
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
      startForeground(NOTIF_KEEP_ID, notif, fgsType)
    } else {
      startForeground(NOTIF_KEEP_ID, notif)
    }

    // These run on every start command, including restarts from the watchdog, and they re-arm the
    // watchdog alarm for 3 seconds later.
    NativeCallPoller.start(this)
    KeepAliveWatchdog.schedule(this)
    // START_STICKY asks the system to recreate the service after it is killed, calling
    // onStartCommand again with a null intent.
    return START_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Closing the task from recents marks the app as not in the foreground in the Flutter
    // preferences store. It then tries to restart the service and re-arms the watchdog as a second
    // path back.
    try {
      getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.lc_app_in_foreground", false).apply()
    } catch (_: Throwable) {}
    try { ensureStarted(applicationContext) } catch (_: Throwable) {}
    KeepAliveWatchdog.schedule(applicationContext)
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // The watchdog stays armed after destruction, so its next alarm 3 seconds on can restart the
    // service when a background token is stored.
    KeepAliveWatchdog.schedule(applicationContext)
    super.onDestroy()
  }

  companion object {
    /**
     * Notification ids: 1001 is the ongoing notice and 9001 is the call banner. showMessage places
     * non-negative message ids at 10000 and above, clear of both.
     */
    const val NOTIF_KEEP_ID = 1001
    const val NOTIF_CALL_ID = 9001
    const val CHANNEL_KEEP = "linechit_keepalive"
    const val CHANNEL_MSG = "linechit_messages"
    /**
     * The call channel id carries a version suffix, and ensureChannels deletes the older suffixes
     * so only this one remains.
     */
    const val CHANNEL_CALL = "linechit_calls_v13"

    /** Starts this service in the foreground (plain start before Android O). */
    fun ensureStarted(ctx: Context) {
      // Any failure to start is swallowed, so callers in receivers and lifecycle callbacks need no
      // error handling.
      try {
        val app = ctx.applicationContext
        val i = Intent(app, KeepAliveService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          app.startForegroundService(i)
        } else {
          app.startService(i)
        }
      } catch (_: Throwable) {}
    }

    private val holdHandler = Handler(Looper.getMainLooper())
    @Volatile private var holdApp: Context? = null
    @Volatile private var holdCaller: String? = null
    @Volatile private var holdVideo = false
    /**
     * Each run re-posts the banner quietly and schedules itself 3.5 seconds later. startRing is
     * false, so there is no ringtone, screen wake or vibration. The loop ends when holdApp or
     * holdCaller is null or the call no longer rings.
     */
    private val holdRunnable = object : Runnable {
      override fun run() {
        val app = holdApp ?: return
        val caller = holdCaller ?: return
        if (!isCallStillRinging(app)) {
          stopHoldLoop()
          return
        }
        postIncomingCallBanner(app, caller, holdVideo, startRing = false, over = true)
        holdHandler.postDelayed(this, 3500L)
      }
    }

    fun startRingtone(ctx: Context) { CallRingtone.start(ctx) }
    fun stopRingtone() { CallRingtone.stop() }

    /**
     * The call counts as ringing while either the active call id or the ring-notified id is a
     * non-blank string. A failed read returns false, which ends the loop.
     */
    private fun isCallStillRinging(ctx: Context): Boolean {
      return try {
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val activeId = prefs.getString("flutter.lc_bg_active_call_id", null)
        val ringId = prefs.getString("flutter.lc_bg_call_ring_notified", null)
        !activeId.isNullOrBlank() || !ringId.isNullOrBlank()
      } catch (_: Throwable) { false }
    }

    /**
     * The queued run is removed and the fields are cleared, so a run that still executes finds
     * holdApp null and returns without re-posting.
     */
    private fun stopHoldLoop() {
      holdHandler.removeCallbacks(holdRunnable)
      holdApp = null
      holdCaller = null
      holdVideo = false
    }

    private fun startHoldLoop(ctx: Context, caller: String, video: Boolean) {
      holdApp = ctx.applicationContext
      holdCaller = caller
      holdVideo = video
      // Cancelling any queued run first means repeated calls leave one loop, now carrying the
      // newest caller and video flag.
      holdHandler.removeCallbacks(holdRunnable)
      // Re-post the banner (without restarting the ringtone) while the call keeps ringing.
      holdHandler.postDelayed(holdRunnable, 3500L)
    }

    fun ensureChannels(ctx: Context) {
      // Notification channels exist only from Android O; below that the method does nothing.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

      val keep = NotificationChannel(
        CHANNEL_KEEP,
        "LineChit active",
        NotificationManager.IMPORTANCE_LOW,
      )
      keep.description = "Keeps LineChit connected in background"
      // createNotificationChannel may be repeated on every post; for an existing id the user's
      // importance and sound settings are kept.
      nm.createNotificationChannel(keep)

      val msg = NotificationChannel(
        CHANNEL_MSG,
        "Messages",
        NotificationManager.IMPORTANCE_HIGH,
      )
      msg.description = "New chat messages"
      msg.enableVibration(true)
      nm.createNotificationChannel(msg)

      // Remove superseded call channels.
      try {
        // CHANNEL_CALL is not in this list, so the current call channel survives; failures while
        // deleting are ignored.
        listOf(
          "linechit_calls",
          "linechit_calls_v2", "linechit_calls_v3", "linechit_calls_v4", "linechit_calls_v5",
          "linechit_calls_v6", "linechit_calls_v7", "linechit_calls_v8", "linechit_calls_v9",
          "linechit_calls_v10", "linechit_calls_v11", "linechit_calls_v12",
        ).forEach { id -> nm.deleteNotificationChannel(id) }
      } catch (_: Exception) {}

      val call = NotificationChannel(
        CHANNEL_CALL,
        "Incoming calls",
        NotificationManager.IMPORTANCE_HIGH,
      )
      call.description = "Incoming call Answer / Decline"
      call.enableVibration(true)
      call.setBypassDnd(true)
      call.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      // The channel has no sound because postIncomingCallBanner plays the ringtone through
      // CallRingtone. Vibration and lights still come from the channel.
      call.setSound(null, null)
      call.enableLights(true)
      nm.createNotificationChannel(call)
    }

    fun showMessage(ctx: Context, notifId: Int, title: String, body: String) {
      ensureChannels(ctx)
      // The request code is notifId, so each message id gets its own PendingIntent rather than
      // overwriting another message's tap target.
      val tapIntent = PendingIntent.getActivity(
        ctx,
        notifId,
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      val notif = NotificationCompat.Builder(ctx, CHANNEL_MSG)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setSmallIcon(R.drawable.ic_stat_call)
        .setAutoCancel(true)
        .setContentIntent(tapIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .build()

      val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
      // Maps message ids into their own range, above the keep-alive, call and screen-share ids.
      // For example, notifId 123456 gives 23456 + 10000 = 33456. Ids that differ by a multiple
      // of 100000 share a slot and replace each other.
      val safeId = 10000 + (notifId % 100000)
      // A negative notifId stays negative through %, so -5 gives 9995, below the 10000 base.
      nm.notify(safeId, notif)
    }

    /** Posts the ringing call banner and keeps re-posting it while the call rings. */
    fun postIncomingCallFullScreen(ctx: Context, caller: String, video: Boolean) {
      // A blank caller becomes the generic label before both the banner and the loop use it.
      val c = caller.ifBlank { "Incoming call" }
      postIncomingCallBanner(ctx, c, video, startRing = true, over = true)
      // The loop's first re-post comes 3.5 seconds after this initial ringing post.
      startHoldLoop(ctx, c, video)
    }

    private fun postIncomingCallBanner(
      ctx: Context,
      caller: String,
      video: Boolean,
      startRing: Boolean,
      over: Boolean,
    ) {
      ensureChannels(ctx)
      // Only the first post of a call wakes the screen and starts the ringtone; the loop's
      // re-posts pass startRing false.
      if (startRing) {
        wakeScreen(ctx)
        try { startRingtone(ctx) } catch (_: Throwable) {}
      }
      if (startRing) {
        try {
          val fp = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
          val pending = fp.getString("flutter.linechit_pending_call_action", null)
          // The call is marked as incoming for the Flutter side, but a stored answer or decline is
          // left in place so a choice already made is not overwritten.
          if (pending != "answer" && pending != "decline") {
            fp.edit().putString("flutter.linechit_pending_call_action", "incoming").apply()
          }
        } catch (_: Throwable) {}
      }

      val c = caller.ifBlank { "Incoming call" }
      val subtitle = if (video) "Incoming video call" else "Incoming voice call"

      // Answering opens MainActivity with call_action set to answer; the flags bring an existing
      // instance forward instead of stacking a new one.
      val openMain = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra("call_action", "answer")
      }
      // Request codes 9002, 9003 and NOTIF_CALL_ID keep the answer, decline and full-screen
      // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes an existing one's extras on each
      // re-post.
      val answerPi = PendingIntent.getActivity(
        ctx, 9002, openMain,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      val declinePi = PendingIntent.getBroadcast(
        ctx, 9003,
        Intent(ctx, CallActionReceiver::class.java).setAction("com.ixvenix.ixvenix.CALL_DECLINE"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      // This is checked on every post, so a re-post can add or drop the full-screen intent.
      val hasFullScreen = IncomingCallActivity.needsFullScreenDial(ctx)
      val fullIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("caller", c)
        putExtra("video", video)
      }
      val fullPi = PendingIntent.getActivity(
        ctx,
        NOTIF_CALL_ID,
        fullIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      // Both the compact and the expanded layout get the same caller text, subtitle and button
      // targets.
      fun bindCallRemote(remote: RemoteViews) {
        remote.setTextViewText(R.id.lc_call_caller, c)
        remote.setTextViewText(R.id.lc_call_subtitle, subtitle)
        remote.setOnClickPendingIntent(R.id.lc_btn_decline, declinePi)
        remote.setOnClickPendingIntent(R.id.lc_btn_answer, answerPi)
      }

      val remoteViews = RemoteViews(ctx.packageName, R.layout.notification_incoming_call)
      bindCallRemote(remoteViews)
      val bigRemoteViews = RemoteViews(ctx.packageName, R.layout.notification_incoming_call_big)
      bindCallRemote(bigRemoteViews)

      // The banner is ongoing and not auto-cancelled, so it stays until dismissCallBanner cancels
      // NOTIF_CALL_ID, and re-posts under that id update it in place. Vibration defaults apply
      // only when startRing and over are both true.
      val builder = NotificationCompat.Builder(ctx, CHANNEL_CALL)
        .setContentTitle(c)
        .setContentText(subtitle)
        .setSmallIcon(R.drawable.ic_stat_call)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(false)
        .setContentIntent(answerPi)
        .setSilent(false)
        .setOnlyAlertOnce(false)
        .setCustomContentView(remoteViews)
        .setCustomHeadsUpContentView(remoteViews)
        .setCustomBigContentView(bigRemoteViews)
        .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        .setDefaults(if (startRing && over) NotificationCompat.DEFAULT_VIBRATE else 0)

      // Full-screen intent only when IncomingCallActivity reports it is needed.
      if (hasFullScreen) {
        builder.setFullScreenIntent(fullPi, true)
      }

      try {
        // If posting fails, the fallback builds the same banner without setDefaults, and a second
        // failure is dropped.
        ctx.getSystemService(NotificationManager::class.java)?.notify(NOTIF_CALL_ID, builder.build())
      } catch (_: Throwable) {
        // Retry once with a freshly built notification if posting fails.
        try {
          val fallback = NotificationCompat.Builder(ctx, CHANNEL_CALL)
            .setContentTitle(c)
            .setContentText(subtitle)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(answerPi)
            .setCustomContentView(remoteViews)
            .setCustomHeadsUpContentView(remoteViews)
            .setCustomBigContentView(bigRemoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setSilent(false)
            .setOnlyAlertOnce(false)
          if (hasFullScreen) fallback.setFullScreenIntent(fullPi, true)
          ctx.getSystemService(NotificationManager::class.java)?.notify(NOTIF_CALL_ID, fallback.build())
        } catch (_: Throwable) {}
      }
    }

    private fun wakeScreen(ctx: Context) {
      try {
        // The timed acquire releases the lock after 10 seconds. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on, and ON_AFTER_RELEASE keeps it lit a while after release.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
          PowerManager.FULL_WAKE_LOCK or
              PowerManager.ACQUIRE_CAUSES_WAKEUP or
              PowerManager.ON_AFTER_RELEASE,
          "linechit:incoming_call",
        )
        wl.acquire(10_000L)
      } catch (_: Throwable) {}
    }

    fun showCall(ctx: Context, caller: String, video: Boolean) {
      // Same as postIncomingCallFullScreen, including the re-post loop.
      postIncomingCallFullScreen(ctx, caller, video)
    }

    /** Removes the call notification and closes the incoming-call screen. */
    fun dismissCallBanner(ctx: Context) {
      // Stopping the loop first keeps it from re-posting the banner right after it is cancelled.
      stopHoldLoop()
      try {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm?.cancel(NOTIF_CALL_ID)
      } catch (_: Throwable) {}
      IncomingCallActivity.finishIfShowing()
    }

    /** Stops ringing, hides the call UI and clears the stored call state. */
    fun cancelCall(ctx: Context) {
      stopHoldLoop()
      stopRingtone()
      dismissCallBanner(ctx)
      try {
        // Clearing both ids makes isCallStillRinging return false, so any loop started later ends
        // on its first run.
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
          .edit()
          .remove("flutter.lc_bg_active_call_id")
          .remove("flutter.lc_bg_call_ring_notified")
          .apply()
      } catch (_: Throwable) {}
    }
  }
}
