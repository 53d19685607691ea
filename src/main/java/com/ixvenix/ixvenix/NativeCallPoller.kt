/*
 * Polls a call-signalling endpoint every 400 ms on a dedicated HandlerThread and turns new
 * incoming-call offers into either a Flutter handoff or a native incoming-call launch. `start` and
 * `stop` share `lock` and the `running` flag. The self-reposting tick calls `pollOnce`, which
 * reads the bearer token, API base and an id cursor from the SharedPreferences file Flutter also
 * uses. It discards offers for calls ended in the same window and restart offers, then keeps the
 * newest fresh one. Results go back to that same file, so Flutter and this loop coordinate only
 * through those keys.
 */
package com.ixvenix.ixvenix

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native incoming-call poll loop (400 ms).
 *
 * Reads:
 *   - flutter.linechit_bg_token, flutter.linechit_bg_api_base
 *   - flutter.lc_bg_call_after_id (last consumed poll cursor)
 *
 * Writes:
 *   - flutter.lc_bg_call_after_id           (max signal id consumed so far)
 *   - flutter.lc_bg_active_call_id          (call_id of the ringing call)
 *   - flutter.linechit_pending_incoming_offer (JSON of the offer signal for Flutter)
 */
object NativeCallPoller {
  /**
   * This is the file name and "flutter." key prefix the shared_preferences plugin uses on Android,
   * so Flutter reads and writes these same values.
   */
  private const val PREFS = "FlutterSharedPreferences"
  private const val KEY_AFTER = "flutter.lc_bg_call_after_id"
  private const val KEY_NOTIFIED = "flutter.lc_bg_call_ring_notified"
  private const val KEY_ACTIVE = "flutter.lc_bg_active_call_id"
  private const val KEY_PENDING = "flutter.linechit_pending_incoming_offer"
  private const val KEY_SEEDED = "flutter.lc_native_call_seeded"
  private const val KEY_TOKEN = "flutter.linechit_bg_token"
  private const val KEY_BASE = "flutter.linechit_bg_api_base"

  private const val POLL_MS = 400L
  /**
   * Offers older than this many seconds are ignored; `isFresh` also tolerates up to 30 s of future
   * timestamps.
   */
  private const val MAX_OFFER_AGE_SEC = 45L

  /**
   * Each tick checks this flag, so `stop` halts the loop even when a tick is already queued.
   */
  private val running = AtomicBoolean(false)
  private var thread: HandlerThread? = null
  private var handler: Handler? = null
  private val lock = Any()

  fun start(context: Context) {
    val appCtx = context.applicationContext
    synchronized(lock) {
      // Already alive — reuse. (If a previous tick crashed out of control, we
      // still want to spawn a fresh thread instead of accumulating dead pollers.)
      if (running.get() && thread?.isAlive == true && handler != null) return
      // A dead or half-initialised previous thread is torn down here before a new one is created.
      internalStopLocked()
      running.set(true)
      val t = HandlerThread("lc-native-call-poll").apply { start() }
      thread = t
      val h = Handler(t.looper)
      handler = h
      // The Runnable reposts itself after each poll finishes, so ticks are spaced 400 ms after the
      // previous poll ends; a slow HTTP call of up to 8 s connect plus 8 s read pushes the next
      // tick back.
      h.post(object : Runnable {
        override fun run() {
          if (!running.get()) return
          try {
            pollOnce(appCtx)
          } catch (t: Throwable) {
            // Survive and retry on next tick.
          }
          // Checked again because `stop` may run while `pollOnce` is in progress.
          if (running.get()) h.postDelayed(this, POLL_MS)
        }
      })
    }
  }

  fun stop() {
    synchronized(lock) {
      internalStopLocked()
    }
  }

  /**
   * The caller must hold `lock`; `quitSafely` lets messages already due finish before the looper
   * ends.
   */
  private fun internalStopLocked() {
    running.set(false)
    try { handler?.removeCallbacksAndMessages(null) } catch (_: Throwable) {}
    try { thread?.quitSafely() } catch (_: Throwable) {}
    handler = null
    thread = null
  }

  fun pollOnce(context: Context) {
    val p = prefs(context)

    // ── Instant ring request ──────────────────────────────────────────────
    // When caller info is pushed here, launch the incoming-call UI right away
    // instead of waiting for the poll below.
    try {
      val instant = p.getString("flutter.lc_fgs_ring_now", null)
      if (!instant.isNullOrBlank()) {
        // The key is removed before launching, so one request rings once.
        p.edit().remove("flutter.lc_fgs_ring_now").apply()
        val j = JSONObject(instant)
        val caller = j.optString("caller").ifBlank { "Incoming call" }
        val video = j.optBoolean("video", false)
        MainActivity.launchIncomingCall(context, caller, video)
      }
    } catch (_: Throwable) {}

    val token = p.getString(KEY_TOKEN, null)?.trim().orEmpty()
    var baseRaw = p.getString(KEY_BASE, null)?.trim().orEmpty()
    if (token.isEmpty() || baseRaw.isEmpty()) return
    // Trailing slashes are stripped so "base//" becomes "base" before "/call/poll" is appended.
    while (baseRaw.endsWith("/")) baseRaw = baseRaw.dropLast(1)
    val afterId = readAfterId(p)

    val seeded = p.getBoolean(KEY_SEEDED, afterId > 0)
    val endpoint = if (afterId > 0) "$baseRaw/call/poll?after_id=$afterId" else "$baseRaw/call/poll"
    // A failed or non-2xx request returns here without touching the cursor, so the same window is
    // retried next tick.
    val body = httpGet(endpoint, token) ?: return
    val root = JSONObject(body)
    val signals = root.optJSONArray("signals") ?: JSONArray()
    // Used only to advance the cursor when no signal row carries a higher id.
    val lastIdInWindow = root.optLong("last_id", afterId)

    var maxId = afterId
    val endsThisPoll = HashSet<String>()
    // The first pass finds the highest signal id and collects call_ids of end signals. Ends with
    // the three listed reasons are skipped, so they do not cancel ringing here.
    for (i in 0 until signals.length()) {
      val row = signals.optJSONObject(i) ?: continue
      val id = row.optLong("id", 0L)
      if (id > maxId) maxId = id
      if (row.optString("type") != "end") continue
      val endPayload = row.optJSONObject("payload")
      val reason = endPayload?.optString("reason")?.lowercase().orEmpty()
      if (reason == "declined_elsewhere" || reason == "call_cancelled" || reason == "answered_elsewhere") {
        continue
      }
      val cid = row.optString("call_id")
      if (cid.isNotEmpty()) endsThisPoll.add(cid)
    }

    // End signal cancels incoming ringing for this call (or pending accept handoff).
    val activeBeforeEnd = p.getString(KEY_ACTIVE, "").orEmpty()
    var notifiedBeforeEnd = p.getString(KEY_NOTIFIED, "").orEmpty()
    var activeCallId = ""
    // When the ringing or notified call ended in this window, both keys are cleared and the
    // ringing is cancelled. `activeCallId` stays empty, so no offer is excluded for being active.
    if (activeBeforeEnd in endsThisPoll || notifiedBeforeEnd in endsThisPoll) {
      p.edit()
        .remove(KEY_ACTIVE)
        .remove(KEY_NOTIFIED)
        .apply()
      KeepAliveService.cancelCall(context)
      notifiedBeforeEnd = ""
    } else {
      activeCallId = activeBeforeEnd
    }

    if (!seeded) p.edit().putBoolean(KEY_SEEDED, true).apply()

    var newestOfferId = 0L
    var chosenOffer: JSONObject? = null

    // Skip offers for ended calls and for the call that is already ringing.
    for (i in 0 until signals.length()) {
      val row = signals.optJSONObject(i) ?: continue
      if (row.optString("type") != "offer") continue
      val id = row.optLong("id", 0L)
      val callId = row.optString("call_id")
      if (callId.isEmpty() || callId in endsThisPoll || callId == activeCallId || callId == notifiedBeforeEnd) continue
      val payload = row.optJSONObject("payload")
      // A restart flag counts whether sent as `true` or as 1.
      if (payload != null && (payload.optBoolean("restart", false) || payload.optInt("restart") == 1)) continue
      val createdAt = row.optString("created_at")
      if (!isFresh(createdAt)) continue
      // The highest id wins; offers with ids 12 and 15 both passing the filters yield 15.
      if (id > newestOfferId) {
        newestOfferId = id
        chosenOffer = row
      }
    }

    // Fall back to the server's pending_offer when no fresh offer is in the signals window.
    if (chosenOffer == null) {
      val pendingOffer = root.optJSONObject("pending_offer")
      if (pendingOffer != null) {
        val cid = pendingOffer.optString("call_id")
        val payload = pendingOffer.optJSONObject("payload")
        val isRestartOffer = payload?.let {
          it.optBoolean("restart", false) || it.optInt("restart") == 1
        } ?: false
        // The pending_offer gets the same exclusions as window offers.
        if (!isRestartOffer && cid.isNotEmpty() && cid !in endsThisPoll && cid != activeCallId && cid != notifiedBeforeEnd) {
          val createdAt = pendingOffer.optString("created_at")
          if (isFresh(createdAt)) {
            newestOfferId = maxOf(newestOfferId, pendingOffer.optLong("id", 0L))
            chosenOffer = pendingOffer
          }
        }
      }
    }

    if (chosenOffer == null) {
      // With no offer chosen, the cursor moves to the highest id seen, else to `last_id`; it never
      // moves backwards.
      if (maxId > afterId) {
        p.edit().putLong(KEY_AFTER, maxId).apply()
      } else if (lastIdInWindow > afterId) {
        p.edit().putLong(KEY_AFTER, lastIdInWindow).apply()
      }
      return
    }

    val offer = chosenOffer
    val callId = offer.optString("call_id")
    val fromName = offer.optString("from_user_name").ifBlank { "Incoming call" }
    val video =
      offer.optBoolean("video", false) || offer.optInt("video", 0) == 1

    // Foreground: hand the offer off to Flutter; do not launch the call UI here.
    val foreground = isUiInteractive(context)
    if (foreground) {
      // This branch returns before the cursor is written, so while in the foreground the same
      // offer is found again on later ticks and re-stored.
      p.edit().putString(KEY_PENDING, offer.toString()).apply()
      return
    }

    // Background: record the offer and launch the incoming-call UI.
    val edit = p.edit()
      .putString(KEY_PENDING, offer.toString())
      .putString(KEY_NOTIFIED, callId)
      .putString(KEY_ACTIVE, callId)
    val action = p.getString("flutter.linechit_pending_call_action", null)
    val autoAns = p.getBoolean("flutter.linechit_auto_answer", false)
    // An answer or decline already recorded, or auto-answer being on, is left untouched rather
    // than overwritten with "incoming".
    if (action != "answer" && action != "decline" && !autoAns) {
      edit.putString("flutter.linechit_pending_call_action", "incoming")
    }
    edit.apply()

    // The cursor is advanced past the consumed offer, so it is not launched again on the next
    // tick.
    if (maxId > afterId) {
      p.edit().putLong(KEY_AFTER, maxId).apply()
    } else if (newestOfferId > afterId) {
      p.edit().putLong(KEY_AFTER, newestOfferId).apply()
    }

    MainActivity.launchIncomingCall(context, fromName, video)
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun readAfterId(p: SharedPreferences): Long {
    return try {
      // Reading the raw map value accepts whatever numeric type was stored. For example, "42"
      // becomes 42, and an absent or unusable value becomes 0, which means no cursor.
      val raw = p.all[KEY_AFTER]
      when (raw) {
        is Long -> raw
        is Int -> raw.toLong()
        is String -> raw.toLongOrNull() ?: 0L
        is Double -> raw.toLong()
        else -> 0L
      }
    } catch (_: Throwable) {
      0L
    }
  }

  private fun isUiInteractive(context: Context): Boolean {
    return try {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return false
      val ourPkg = context.packageName
      // The result is true only when this package's process is listed at foreground importance; a
      // missing process or null list gives false.
      am.runningAppProcesses
        ?.firstOrNull { it.processName == ourPkg }
        ?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    } catch (_: Throwable) {
      false
    }
  }

  private fun isFresh(iso: String): Boolean {
    if (iso.isBlank()) return true
    return try {
      // Keeping 19 characters drops fractional seconds and any zone suffix, and the rest is read
      // as UTC. Blank or unparseable timestamps count as fresh.
      val cleaned = iso.trim().take(19)
      val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
      fmt.timeZone = TimeZone.getTimeZone("UTC")
      val parsed = fmt.parse(cleaned) ?: return true
      val ageSec = (System.currentTimeMillis() - parsed.time) / 1000L
      // For example, an age of 50 s is rejected, while −10 s (a server clock slightly ahead) is
      // accepted.
      ageSec in -30..MAX_OFFER_AGE_SEC
    } catch (_: Throwable) {
      true
    }
  }

  private fun httpGet(url: String, token: String): String? {
    return try {
      val conn = URL(url).openConnection() as HttpURLConnection
      conn.requestMethod = "GET"
      conn.connectTimeout = 8000
      conn.readTimeout = 8000
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("Authorization", "Bearer $token")
      // A connection failure maps to −1, so it falls into the null result like any non-2xx status.
      val code = try { conn.responseCode } catch (_: Throwable) { -1 }
      val result = if (code in 200..299) {
        try { conn.inputStream.bufferedReader().use { it.readText() } } catch (_: Throwable) { null }
      } else null
      try { conn.disconnect() } catch (_: Throwable) {}
      result
    } catch (_: Throwable) {
      null
    }
  }
}
