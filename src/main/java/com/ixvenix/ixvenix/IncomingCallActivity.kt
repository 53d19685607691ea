/*
 * Shows a lock-screen incoming-call screen and keeps it in step with call state stored in the
 * shared preferences file that the Flutter side also uses. The companion's launch checks
 * needsFullScreenDial, and onCreate checks it again before building the view. While the screen
 * shows, two main-thread timers run: a 45 s auto-cancel and a once-a-second poll that closes the
 * screen when the active-call and ring keys are both blank. Answer and Decline each write a
 * pending-action key and end in finishQuiet, the shared exit path that removes the timers once.
 * Decline also hands an end-call POST to a single background thread.
 */
package com.ixvenix.ixvenix

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Full-screen incoming-call surface shown while the device is locked or not interactive.
 *
 * Answer stashes the pending call action (with auto-answer) and opens the Flutter app.
 * Decline cancels the call locally, posts /call/end with the stored token and API base,
 * clears the active/ring/offer keys and records the decline.
 */
class IncomingCallActivity : Activity() {
  /**
   * Both timers run on this main-looper handler, and so do the button handlers, so their checks of
   * finished never race each other.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Single background thread that keeps the blocking HTTP request in postEndCall off the main
   * thread; onDestroy shuts it down without waiting for it.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Set by finishQuiet or onDestroy and never reset; it makes finishQuiet tear down only once and
   * stops the timers from acting while the screen is closing.
   */
  private var finished = false

  // Safety net: if neither Answer nor Decline is tapped, cancel the call after 45 s so we
  // never leave a full-screen activity (or a ringing device) stuck.
  private val autoClose =
    Runnable {
      if (!finished) {
        // Cancels through KeepAliveService and finishes; unlike Decline, it neither posts to the
        // server nor clears the preference keys here.
        KeepAliveService.cancelCall(this@IncomingCallActivity)
        finishQuiet()
      }
    }

  // Watchdog: once both the active-call id and the ring marker are cleared, the call is
  // over; dismiss the screen instead of leaving a stale "incoming call" takeover.
  private val endWatch =
    object : Runnable {
      override fun run() {
        if (finished) return
        try {
          val sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
          val active = sp.getString("flutter.lc_bg_active_call_id", null)
          val ringing = sp.getString("flutter.lc_bg_call_ring_notified", null)
          // Blank counts the same as absent. If both keys are null or whitespace the screen
          // closes, but a single non-blank key keeps the poll going.
          if (active.isNullOrBlank() && ringing.isNullOrBlank()) {
            finishQuiet()
            return
          }
        } catch (_: Throwable) {
        }
        // A failed read is ignored and the poll retries a second later; this self-reschedule keeps
        // the watchdog alive until finishQuiet or onDestroy removes it.
        main.postDelayed(this, 1000)
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The weak reference is set before the lock check, so even an activity that closes at once is
    // briefly reachable through finishIfShowing.
    live = WeakReference(this)

    // If the device no longer needs a full-screen takeover, don't show the dialer.
    if (!needsFullScreenDial(this)) {
      finishQuiet()
      return
    }
    applyCallWindowFlags()

    // The caller falls back to a generic label when the extra is missing, empty or whitespace; for
    // example, " " shows "Incoming call".
    val caller = intent.getStringExtra(EXTRA_CALLER)?.takeIf { it.isNotBlank() } ?: "Incoming call"
    val isVideo = intent.getBooleanExtra(EXTRA_VIDEO, false)
    val callLabel = if (isVideo) "Incoming video call" else "Incoming voice call"

    // Best-effort: make sure the ringtone is playing.
    try {
      KeepAliveService.startRingtone(this)
    } catch (_: Throwable) {
    }

    val root = LinearLayout(this)
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(Color.parseColor("#0B3A5C"))
    root.gravity = Gravity.CENTER_HORIZONTAL
    root.fitsSystemWindows = true
    root.setPadding(48, 120, 48, 48)

    val title = TextView(this)
    title.text = caller
    title.setTextColor(Color.WHITE)
    title.textSize = 28f
    title.typeface = Typeface.DEFAULT_BOLD
    title.gravity = Gravity.CENTER

    val sub = TextView(this)
    sub.text = callLabel
    sub.setTextColor(Color.parseColor("#B3FFFFFF"))
    sub.textSize = 16f
    sub.gravity = Gravity.CENTER
    sub.setPadding(0, 24, 0, 0)

    val spacer = LinearLayout(this)
    // Zero height with weight 1 lets the spacer take all leftover vertical space, which pushes the
    // button row to the bottom.
    spacer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)

    val buttons = LinearLayout(this)
    buttons.orientation = LinearLayout.HORIZONTAL
    buttons.gravity = Gravity.CENTER
    buttons.setPadding(0, 0, 0, 48)

    val decline = Button(this)
    decline.text = "Decline"
    decline.setBackgroundColor(Color.parseColor("#E53935"))
    decline.setTextColor(Color.WHITE)
    decline.setOnClickListener { onDecline() }

    val answer = Button(this)
    answer.text = "Answer"
    answer.setBackgroundColor(Color.parseColor("#43A047"))
    answer.setTextColor(Color.WHITE)
    answer.setOnClickListener { onAnswer() }

    // Both buttons share this one params object with width 0 and weight 1, so they split the row
    // equally.
    val lp =
      LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    lp.marginStart = 16
    lp.marginEnd = 16
    buttons.addView(decline, lp)
    buttons.addView(answer, lp)

    root.addView(title)
    root.addView(sub)
    root.addView(spacer)
    root.addView(buttons)
    setContentView(root)

    // Record that the incoming-call screen is showing.
    try {
      // Marks the pending action as incoming; onAnswer and onDecline later overwrite this same key
      // with answer or decline.
      getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit()
        .putString("flutter.linechit_pending_call_action", "incoming")
        .apply()
    } catch (_: Throwable) {
    }

    // Both timers are posted only after the view is set; finishQuiet and onDestroy remove them.
    main.postDelayed(autoClose, 45_000L)
    main.postDelayed(endWatch, 1000L)
  }

  /**
   * Lets the window show over the lock screen and turn the screen on. All calls below are
   * best-effort; a failure here must not prevent the dialer from showing.
   */
  private fun applyCallWindowFlags() {
    try {
      // From API 27 the activity-level setters are used and keyguard dismissal is requested; the
      // window flags below are still added on every version.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
      }
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(true)
      }
    } catch (_: Throwable) {
    }
  }

  private fun onAnswer() {
    // Stash the answer action (with auto-answer) for Flutter, then open the app.
    try {
      getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit()
        .putString("flutter.linechit_pending_call_action", "answer")
        .putBoolean("flutter.linechit_auto_answer", true)
        .apply()
    } catch (_: Throwable) {
    }
    // These flags bring an existing MainActivity task to the front instead of stacking a new copy.
    // The call_action extra repeats the stored preference value for the launched activity.
    val launch = Intent(this, MainActivity::class.java)
    launch.flags =
      Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    launch.putExtra("call_action", "answer")
    startActivity(launch)
    KeepAliveService.dismissCallBanner(this)
    finishQuiet()
  }

  private fun onDecline() {
    // The local cancel runs before any preference read, network hand-off or key removal.
    KeepAliveService.cancelCall(this)
    // The offer is read here, before the keys below are cleared, not on the io thread.
    val offerJson = try {
      getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getString("flutter.linechit_pending_incoming_offer", null)
    } catch (_: Throwable) { null }
    // The application context, not the activity, goes to the worker, so the request does not hold
    // this activity.
    io.execute { postEndCall(applicationContext, offerJson) }
    try {
      // apply updates the in-memory values at once and writes to disk asynchronously, so the keys
      // may not yet be on disk when finishQuiet runs.
      getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit()
        .remove("flutter.lc_bg_active_call_id")
        .remove("flutter.lc_bg_call_ring_notified")
        .remove("flutter.linechit_pending_incoming_offer")
        .putString("flutter.linechit_pending_call_action", "decline")
        .apply()
    } catch (_: Throwable) {
    }
    finishQuiet()
  }

  private fun finishQuiet() {
    // Timers, buttons and finishIfShowing can all reach this point; only the first call removes
    // the callbacks and calls finish.
    if (finished) return
    finished = true
    main.removeCallbacks(autoClose)
    main.removeCallbacks(endWatch)
    try {
      finish()
    } catch (_: Throwable) {
    }
  }

  override fun onDestroy() {
    // Marks the activity finished and removes the timers again, because it can be destroyed
    // without finishQuiet ever running.
    finished = true
    main.removeCallbacks(autoClose)
    main.removeCallbacks(endWatch)
    // Only drop the weak reference if it still points at us — a newer activity
    // (next call) must not be un-registered by our late teardown.
    if (live?.get() === this) live = null
    try {
      // A decline's end-call request, still queued or running, is let finish.
      io.shutdown()
    } catch (_: Throwable) {
    }
    super.onDestroy()
  }

  companion object {
    const val EXTRA_CALLER = "caller"
    const val EXTRA_VIDEO = "video"

    // Weak ref so a strong handle to the dialer never keeps it (or its Context) alive.
    @Volatile
    private var live: WeakReference<IncomingCallActivity>? = null

    /** Closes the dialer if one is currently showing. */
    fun finishIfShowing() {
      try {
        // finishQuiet runs on the caller's thread. Nothing happens if the reference is null or its
        // activity has been collected.
        live?.get()?.finishQuiet()
      } catch (_: Throwable) {
      }
    }

    /**
     * Does this call need a full-screen dialer?
     * True when the device is locked or not interactive, false otherwise (or on error).
     */
    fun needsFullScreenDial(context: Context): Boolean {
      return try {
        val km = context.getSystemService(KeyguardManager::class.java)
        // A locked keyguard returns true at once; otherwise the result is the inverse of
        // isInteractive. For example, unlocked with the screen off gives true, unlocked and on
        // gives false, and a missing PowerManager counts as not interactive and gives true.
        if (km?.isKeyguardLocked == true) return true
        val pm = context.getSystemService(PowerManager::class.java)
        val interactive = pm?.isInteractive == true
        !interactive
      } catch (_: Throwable) {
        false
      }
    }

    /** Launches the dialer if the device needs a full-screen takeover. */
    fun launch(context: Context, caller: String, video: Boolean) {
      // Returns without launching when no takeover is needed; onCreate repeats this check in case
      // the state changes before the activity is created.
      if (!needsFullScreenDial(context)) return
      val intent = Intent(context, IncomingCallActivity::class.java)
      intent.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      intent.putExtra(EXTRA_CALLER, caller)
      intent.putExtra(EXTRA_VIDEO, video)
      context.startActivity(intent)
    }

    /**
     * Declines the pending incoming call on the server using the stored token, API base
     * and pending offer. Best-effort.
     */
    private fun postEndCall(context: Context, offerJson: String?) {
      try {
        val sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val token = sp.getString("flutter.linechit_bg_token", null)?.trim().orEmpty()
        var base = sp.getString("flutter.linechit_bg_api_base", null)?.trim().orEmpty()
        // Token and base are trimmed first; a missing token, base or offer ends the call without
        // any request.
        if (token.isEmpty()) return
        if (base.isEmpty()) return
        if (offerJson.isNullOrBlank()) return
        // Strips every trailing slash so the path joins cleanly; for example, a base ending in
        // api// becomes api, which gives api/call/end.
        while (base.endsWith("/")) base = base.dropLast(1)
        // A malformed offer throws here and the outer catch swallows it. Missing fields give an
        // empty call_id or a conversation_id of 0, and both are rejected below.
        val obj = JSONObject(offerJson)
        val callId = obj.optString("call_id")
        val convId = obj.optLong("conversation_id", 0L)
        if (callId.isEmpty()) return
        if (convId <= 0) return
        val payload =
          JSONObject()
            .put("conversation_id", convId)
            .put("call_id", callId)
            .put("reason", "declined")
            .toString()
        val url = URL("$base/call/end")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Each timeout is 8 seconds, which limits how long the single worker thread can block on
        // one stage.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.doOutput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { os -> os.write(payload.toByteArray(Charsets.UTF_8)) }
        try {
          // Reading the response code finishes the request and waits for the status line. The
          // value is discarded, and disconnect always runs.
          conn.responseCode
        } finally {
          conn.disconnect()
        }
      } catch (_: Throwable) {
      }
    }
  }
}
