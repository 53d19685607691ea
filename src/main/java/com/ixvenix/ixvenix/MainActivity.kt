/*
 * Bridges the Flutter UI to native call, notification and screen-share services through two method
 * channels registered in configureFlutterEngine. Call actions carried in launch or new Intents are
 * read from an extra and persisted to shared preferences. They are then either sent to Dart over
 * the notify channel or parked until that channel exists. The lifecycle callbacks keep the
 * foreground flag that LineChitApplication resets at process start. Screen capture allows one
 * request at a time: a single pending Result is held until the consent dialog returns, and a grant
 * is reported only after the share service start has been awaited.
 */
package com.ixvenix.ixvenix

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

// MainActivity with a native notification/keep-alive channel used by the
// Flutter side, plus a screen-capture channel: on request we show the system
// "allow screen capture" dialog, and on grant hand the permission Intent to
// [ScreenCaptureBridge] and start [ScreenShareService].
class MainActivity : FlutterFragmentActivity() {

    /**
     * Stays null until configureFlutterEngine registers the notify channel; handleCallActionIntent
     * uses this to decide between delivering and queueing an action.
     */
    private var channel: MethodChannel? = null
    private var screenCaptureChannel: MethodChannel? = null
    /**
     * Holds the Dart Result of the one outstanding requestScreenCapture call. While it is
     * non-null, further requests are refused as busy.
     */
    private var screenCapturePendingResult: MethodChannel.Result? = null
    /**
     * Holds only one action, so a second action that arrives before the channel exists replaces an
     * earlier undelivered one.
     */
    private var pendingCallAction: String? = null

    // Record in the shared Flutter prefs whether the app UI is in the foreground.
    override fun onResume() {
        super.onResume()
        setUiForeground(true)
    }

    override fun onPause() {
        // The flag is cleared before super in both onPause and onStop, so it is false whenever the
        // activity is not resumed.
        setUiForeground(false)
        super.onPause()
    }

    override fun onStop() {
        setUiForeground(false)
        super.onStop()
    }

    /**
     * runCatching swallows preference failures so that lifecycle callbacks never throw from here.
     */
    private fun setUiForeground(open: Boolean) {
        runCatching {
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.lc_app_in_foreground", open).apply()
        }
    }
    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity is started. The callback clears the pending Result first, so a new
     * request can begin while the service is still being awaited.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pending = screenCapturePendingResult
        screenCapturePendingResult = null
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The consent Intent is stored before the service is started, so it is already in
            // place when ScreenShareService runs.
            ScreenCaptureBridge.projectionData = result.data
            // Wait for the screen-share service to come up before reporting the grant.
            Thread {
                // startAndAwait blocks, so it runs on a plain thread. Its result is ignored here,
                // so Dart receives true whenever consent was granted.
                ScreenShareService.startAndAwait(this, 5000L)
                runOnUiThread { pending?.success(true) }
            }.start()
        } else {
            // A cancelled dialog, or an OK without data, drops any stored consent and reports
            // false.
            ScreenCaptureBridge.clear()
            pending?.success(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied on every create so that an activity launched for a call can appear over the
        // keyguard.
        applyLockScreenCallFlags()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val ch = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL,
        )
        // Exceptions thrown synchronously by a branch become a native_error reply. The threaded
        // screen-share branch replies later on its own.
        ch.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "showMessage" -> {
                        // Missing arguments fall back to defaults; for example, a call with only a
                        // body posts with id 0 and title LineChit.
                        KeepAliveService.showMessage(
                            this,
                            call.argument<Int>("id") ?: 0,
                            call.argument<String>("title") ?: "LineChit",
                            call.argument<String>("body") ?: "",
                        )
                        result.success(true)
                    }
                    "openIncomingCall" -> {
                        launchIncomingCall(
                            this,
                            call.argument<String>("caller") ?: "Incoming call",
                            call.argument<Boolean>("video") ?: false,
                        )
                        result.success(true)
                    }
                    "startKeepAlive" -> {
                        KeepAliveService.ensureStarted(this)
                        KeepAliveWatchdog.schedule(this)
                        result.success(true)
                    }
                    "stopKeepAlive" -> {
                        // Cancel the watchdog first so it cannot restart the service.
                        try { KeepAliveWatchdog.cancel(this) } catch (_: Throwable) {}
                        stopService(Intent(this, KeepAliveService::class.java))
                        result.success(true)
                    }
                    "wakeIncomingCall" -> {
                        // Post the incoming-call notification through CallWakeReceiver.
                        CallWakeReceiver.send(
                            applicationContext,
                            call.argument<String>("caller") ?: "Incoming call",
                            call.argument<Boolean>("video") ?: false,
                        )
                        result.success(true)
                    }
                    // Start the screen-share foreground service and report whether it came up.
                    "startScreenShareService" -> {
                        Thread {
                            // Runs off the UI thread because startAndAwait blocks. The reply is
                            // posted back to the main thread, where MethodChannel results must be
                            // sent.
                            val ok = ScreenShareService.startAndAwait(applicationContext, 1500)
                            runOnUiThread { result.success(ok) }
                        }.start()
                    }
                    "startRingtone" -> {
                        KeepAliveService.startRingtone(this)
                        result.success(true)
                    }
                    "stopRingtone" -> {
                        KeepAliveService.stopRingtone()
                        result.success(true)
                    }
                    "cancelCall" -> {
                        KeepAliveService.cancelCall(this)
                        result.success(true)
                    }
                    // Remove the call banner notification.
                    "dismissCallBanner" -> {
                        KeepAliveService.dismissCallBanner(this)
                        result.success(true)
                    }
                    // Prime the native background-call cursor once the Dart path
                    // has established the call boundary for this UI session.
                    "syncCallCursor" -> {
                        // A missing afterId becomes 0 and is widened to Long to match putLong. The
                        // seeded flag is written in the same edit, so both values are applied
                        // together.
                        val id = call.argument<Int>("afterId") ?: 0
                        try {
                            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                                .edit()
                                .putLong("flutter.lc_bg_call_after_id", id.toLong())
                                .putBoolean("flutter.lc_native_call_seeded", true)
                                .apply()
                        } catch (_: Throwable) {}
                        result.success(true)
                    }
                    // Android 14+ full-screen intents need a separate grant; older
                    // releases always report true.
                    "canUseFullScreenIntent" -> {
                        val can = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val nm = getSystemService(
                                Context.NOTIFICATION_SERVICE
                            ) as? NotificationManager
                            // A missing NotificationManager yields false rather than true.
                            nm?.canUseFullScreenIntent() == true
                        } else {
                            true
                        }
                        result.success(can)
                    }
                    "openFullScreenIntentSettings" -> {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                        Uri.parse("package:$packageName"),
                                    )
                                )
                            }
                        } catch (_: Exception) {
                            try {
                                // The direct screen could not be opened; open the app's
                                // notification settings instead.
                                startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                        putExtra(
                                            Settings.EXTRA_APP_PACKAGE,
                                            packageName,
                                        )
                                    }
                                )
                            } catch (_: Exception) {}
                        }
                        // True reports only that the call completed. Below Android 14 no settings
                        // screen is opened, and a failed fallback is also swallowed.
                        result.success(true)
                    }
                    "stopScreenShareService" -> {
                        ScreenShareService.stop(applicationContext)
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Throwable) {
                result.error("native_error", e.message, null)
            }
        }
        channel = ch
        // Flushes an action that arrived before the channel existed, then reads the current
        // Intent. Because handleCallActionIntent removes the extra once read, an Intent already
        // handled is not delivered twice.
        pendingCallAction?.let { deliverCallAction(it) }
        pendingCallAction = null
        handleCallActionIntent(intent)

        // Screen capture channel: Dart asks for the projection consent.
        val screenCh = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SCREEN_CAPTURE_CHANNEL,
        )
        screenCh.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestScreenCapture" -> {
                    // A second request while the consent dialog is open is refused, and the first
                    // Result stays pending.
                    if (screenCapturePendingResult != null) {
                        result.error("busy", "Screen capture already in progress", null)
                        return@setMethodCallHandler
                    }
                    screenCapturePendingResult = result
                    try {
                        val mgr = getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE
                        ) as MediaProjectionManager
                        val captureIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // Request default-display capture on Android 14+.
                            mgr.createScreenCaptureIntent(
                                MediaProjectionConfig.createConfigForDefaultDisplay()
                            )
                        } else {
                            mgr.createScreenCaptureIntent()
                        }
                        screenCaptureLauncher.launch(captureIntent)
                    } catch (e: Throwable) {
                        // Clearing the pending Result keeps a failed launch from leaving the
                        // channel permanently busy.
                        screenCapturePendingResult = null
                        ScreenCaptureBridge.clear()
                        result.error("launch_failed", e.message, null)
                    }
                }
                "clearScreenCapture" -> {
                    // Drops the stored consent and stops the share service, whether or not a
                    // capture was active.
                    ScreenCaptureBridge.clear()
                    ScreenShareService.stop(applicationContext)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        screenCaptureChannel = screenCh
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the intent property return this newest Intent, so later reads see the
        // latest call action rather than the launch one.
        setIntent(intent)
        applyLockScreenCallFlags()
        handleCallActionIntent(intent)
    }

    /**
     * Show this activity over the lock screen and turn the screen on, using both
     * the API 27+ calls and the legacy window flags.
     */
    private fun applyLockScreenCallFlags() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
            // The legacy flags are added on every release, including API 27 and later.
            // KEEP_SCREEN_ON keeps the display lit while the window is visible, and any failure
            // here is ignored.
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            )
        } catch (_: Throwable) {
        }
    }

    private fun handleCallActionIntent(intent: Intent?) {
        // Returns when there is no Intent or no action extra. Removing the extra ensures each
        // Intent's action is processed once.
        val action = intent?.getStringExtra(EXTRA_CALL_ACTION) ?: return
        intent.removeExtra(EXTRA_CALL_ACTION)
        // Persisted before delivery, so the action is in preferences even if Dart is not listening
        // yet or the channel call is lost.
        persistCallAction(action)
        // Answering or opening the call removes the call banner.
        if (action == "answer" || action == "open" || action == "incoming") {
            try {
                // A failure to dismiss the banner does not stop the action from being delivered.
                KeepAliveService.dismissCallBanner(this)
            } catch (_: Throwable) {}
        }
        if (channel == null) {
            pendingCallAction = action
        } else {
            deliverCallAction(action)
        }
    }

    private fun persistCallAction(action: String) {
        try {
            val prefs = getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE
            )
            val editor = prefs.edit().putString("flutter.linechit_pending_call_action", action)
            // Record whether Flutter should answer the call automatically.
            if (action == "answer") {
                editor.putBoolean("flutter.linechit_auto_answer", true)
            } else if (action == "decline") {
                editor.putBoolean("flutter.linechit_auto_answer", false)
            }
            editor.apply()
        } catch (_: Throwable) {
        }
    }

    private fun deliverCallAction(action: String) {
        // The call has no reply callback, so delivery is fire-and-forget; the persisted preference
        // is the durable copy.
        channel?.invokeMethod("onCallAction", mapOf("action" to action))
    }

    companion object {
        const val CHANNEL = "linechit/native_notify"
        const val EXTRA_CALL_ACTION = "call_action"
        const val SCREEN_CAPTURE_CHANNEL = "linechit/screen_capture"
        /**
         * These are the Dart-side key names. The shared_preferences plugin stores them natively
         * with a flutter. prefix, matching the literals used in this class.
         */
        const val PENDING_CALL_ACTION_KEY = "linechit_pending_call_action"
        const val AUTO_ANSWER_KEY = "linechit_auto_answer"

        fun launchIncomingCall(
            context: Context,
            caller: String = "Incoming call",
            video: Boolean = false,
        ) {
            try {
                val prefs = context.getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                )
                // Don't overwrite a pending answer/decline decision or an
                // auto-answer flag that has not been cleared yet.
                val hasPending = prefs.getString("flutter.linechit_pending_call_action", null)
                val autoAnswer = prefs.getBoolean("flutter.linechit_auto_answer", false)
                // For example, a pending answer, or autoAnswer set to true, leaves preferences
                // unchanged, while a pending open or incoming, or no pending value with autoAnswer
                // false, is set to incoming.
                if (
                    hasPending != "answer" &&
                    hasPending != "decline" &&
                    !autoAnswer
                ) {
                    prefs.edit()
                        .putString("flutter.linechit_pending_call_action", "incoming")
                        .apply()
                }
            } catch (_: Throwable) {
            }
            // The full-screen call notification is posted even when the preference write was
            // skipped or threw.
            KeepAliveService.postIncomingCallFullScreen(
                context,
                caller,
                video,
            )
        }
    }
}
