/*
 * Runs the app as a test for a set time so its behaviour can be watched. It starts a CallServer on
 * a fixed port and then MainActivity. It does the sign-in the Dart side would do, starts the
 * keep-alive service, and moves the activity to the background. A loop then does Android's part:
 * it runs each service the app starts and prints every notification that appears, is replaced or
 * goes away until the time is up.
 */
package com.ixvenix.ixvenix

import android.app.Notification
import android.app.NotificationManager
import callserver.CallServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app under Robolectric, its Android host here (README: "Start the app"):
 * Robolectric creates LineChitApplication and MainActivity from the manifest with the
 * stand-in Flutter engine, the call server stand-in runs on this machine, the Dart side's
 * part signs in and starts the keep-alive service, and this prints what the app does
 * until -Dstart.seconds have passed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // Port and run time come from system properties and default to 8765 and 60 s.
        val port = System.getProperty("callserver.port", "8765").toInt()
        val seconds = System.getProperty("start.seconds", "60").toLong()
        // use closes the server even when the run throws.
        CallServer(port, listOf(APP_TOKEN, CALLER_TOKEN)).use { server ->
            say("call server on ${server.base}, users $APP_TOKEN and $CALLER_TOKEN")
            say("application ${app.javaClass.simpleName} created")
            val main = startMain()
            say("MainActivity resumed")
            say("${MainActivity.SCREEN_CAPTURE_CHANNEL} clearScreenCapture -> " + main.capture("clearScreenCapture"))

            // What the Dart side does after sign-in.
            prefs().edit()
                .putString("flutter.linechit_bg_token", APP_TOKEN)
                .putString("flutter.linechit_bg_api_base", server.base)
                .apply()
            say("${MainActivity.CHANNEL} startKeepAlive -> " + main.call("startKeepAlive"))

            // The user leaves the app; its process keeps the foreground service's importance.
            main.controller.pause().stop()
            // Foreground-service importance marks the process as in the background.
            toBackground()
            say("MainActivity stopped; the app runs in the background for $seconds s")

            // One controller per service class, so a later start reaches the same instance's
            // onStartCommand.
            val services = HashMap<String, ServiceController<*>>()
            val shown = HashMap<Int, Notification>()
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                // Each round runs the main looper, gives the app's threads 100 ms, then handles
                // any started services.
                idle(100)
                Thread.sleep(100)
                while (true) {
                    // Drains every queued start, stopping when nextStartedService gives null.
                    val intent = shadowOf(app).nextStartedService ?: break
                    val name = intent.component!!.className
                    val service = services.getOrPut(name) {
                        say("service ${name.substringAfterLast('.')} created")
                        Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create()
                    }
                    service.withIntent(intent).startCommand(0, 1)
                }
                // Snapshot of the posted notifications keyed by id.
                val now = nm.activeNotifications.associate { it.id to it.notification }
                // A notification is printed when its id is new or its object changed, since a
                // repost gives a new instance.
                for ((id, n) in now) if (shown[id] !== n) {
                    val extras = n.extras
                    say("notification $id on ${n.channelId}: ${extras.getCharSequence(Notification.EXTRA_TITLE)}" +
                        " / ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                        (if (n.fullScreenIntent != null) " (full screen)" else ""))
                }
                // Ids seen last round but gone now have been removed.
                for (id in shown.keys - now.keys) say("notification $id removed")
                shown.clear()
                shown.putAll(now)
            }
            // The poller is stopped before the server closes.
            NativeCallPoller.stop()
            say("stopped after $seconds s")
        }
    }

    private fun say(line: String) = println("[app] $line")

    private companion object {
        const val APP_TOKEN = "app-user"
        const val CALLER_TOKEN = "caller"
    }
}
