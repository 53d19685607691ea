/*
 * Pairs a sender and a receiver for an incoming-call wake-up. send broadcasts the caller name and
 * video flag, restricted to this app's package. onReceive checks the action, marks the pending
 * call action as incoming in FlutterSharedPreferences and then launches the incoming-call screen.
 */
package com.ixvenix.ixvenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the package-local incoming-call wake broadcast, records the pending call
 * action and launches the incoming-call UI.
 */
class CallWakeReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "com.ixvenix.ixvenix.WAKE_INCOMING_CALL"
        const val EXTRA_CALLER = "caller"
        const val EXTRA_VIDEO = "video"

        fun send(context: Context, caller: String, video: Boolean) {
            // setPackage limits delivery to receivers inside this same app.
            val intent = Intent(ACTION).setPackage(context.packageName)
            intent.putExtra(EXTRA_CALLER, caller)
            intent.putExtra(EXTRA_VIDEO, video)
            context.sendBroadcast(intent)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION) return
        // A missing or blank caller falls back to the generic label, and a missing video extra
        // means an audio call.
        val caller = intent.getStringExtra(EXTRA_CALLER)?.takeIf { it.isNotBlank() } ?: "Incoming call"
        val video = intent.getBooleanExtra(EXTRA_VIDEO, false)
        try {
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.linechit_pending_call_action", "incoming")
                .apply()
        } catch (_: Throwable) {
        }
        MainActivity.launchIncomingCall(context.applicationContext, caller, video)
    }
}
