/*
 * Reacts only to boot, locked-boot and package-replaced broadcasts by reading the background token
 * from the Flutter shared-preferences file. Only a non-blank token lets it restart the keep-alive
 * service and schedule its watchdog. A null intent, any other action, a missing token or any
 * thrown error ends the call silently.
 */
package com.ixvenix.ixvenix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * After device reboot or app update, restarts [KeepAliveService] and schedules
 * [KeepAliveWatchdog] when a background token is stored.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val token = prefs.getString("flutter.linechit_bg_token", null)
            if (token.isNullOrBlank()) return
            // The application context is passed because the receiver's own context is valid only
            // during onReceive.
            KeepAliveService.ensureStarted(context.applicationContext)
            KeepAliveWatchdog.schedule(context.applicationContext)
        } catch (_: Throwable) {
        }
    }
}
