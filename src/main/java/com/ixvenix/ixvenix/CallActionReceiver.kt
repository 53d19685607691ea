/*
 * Turns the two call-notification actions into stored state for the Flutter side plus an activity
 * launch. Each branch writes the pending action into FlutterSharedPreferences, then opens
 * MainActivity with a matching call_action extra. Answer also sets the auto-answer flag and
 * dismisses the call banner after launching. Decline first cancels the call, clears the stored
 * active-call id and ring-notified marker, and ignores a failed launch. Any other action, or a
 * null intent, matches neither branch and does nothing.
 */
package com.ixvenix.ixvenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the answer and decline call actions.
 */
class CallActionReceiver : BroadcastReceiver() {

    companion object {
        /**
         * The when block compares against these exact strings, so a broadcast carrying any other
         * action is dropped.
         */
        const val ACTION_ANSWER = "com.ixvenix.ixvenix.CALL_ANSWER"
        const val ACTION_DECLINE = "com.ixvenix.ixvenix.CALL_DECLINE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ACTION_ANSWER -> {
                try {
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .edit()
                        .putString("flutter.linechit_pending_call_action", "answer")
                        .putBoolean("flutter.linechit_auto_answer", true)
                        .apply()
                } catch (_: Throwable) {
                }
                // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TOP
                // with SINGLE_TOP reuses an existing MainActivity so it gets the extra instead of
                // a new copy being stacked.
                val open = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    putExtra("call_action", "answer")
                }
                context.startActivity(open)
                KeepAliveService.dismissCallBanner(context)
            }
            ACTION_DECLINE -> {
                // Cancel the ringing call before anything else.
                KeepAliveService.cancelCall(context)
                try {
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .edit()
                        .putString("flutter.linechit_pending_call_action", "decline")
                        .remove("flutter.lc_bg_active_call_id")
                        .remove("flutter.lc_bg_call_ring_notified")
                        .apply()
                } catch (_: Throwable) {
                }
                // Bring MainActivity forward so it can pick up the decline action.
                val open = Intent(context, MainActivity::class.java).apply {
                    // Unlike the answer branch, CLEAR_TOP is left out, so activities above
                    // MainActivity are not cleared.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    putExtra("call_action", "decline")
                }
                try {
                    context.startActivity(open)
                } catch (_: Throwable) {
                }
            }
        }
    }
}
