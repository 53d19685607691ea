/*
 * Checks how the app keeps polling for calls while off screen: application start, the keep-alive
 * foreground service, the boot broadcasts and the watchdog alarm. Each path starts work only when
 * a token is in the Flutter preferences. The signs that it did are the service start Robolectric
 * recorded, exactly one scheduled alarm and a call notification from a poll. ringOnNextPoll makes
 * a poll post the call notification without any server. Polling runs on its own threads, so
 * results are awaited with waitFor and the poller is stopped after each test.
 */
package com.ixvenix.ixvenix

import android.app.AlarmManager
import android.content.Intent
import android.os.HandlerThread
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Process start, the keep-alive service, boot restart and the watchdog alarm. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val service = KeepAliveService::class.java.name

    @After
    fun stopPolling() = NativeCallPoller.stop()

    private fun signIn() = prefs().edit().putString(TOKEN, "t").apply()

    /** An instant ring request: the next pollOnce posts the call notification. */
    private fun ringOnNextPoll() = prefs().edit().putString("flutter.lc_fgs_ring_now", """{"caller":"Ann"}""").apply()

    /**
     * Finds a live thread by name, to see whether a poll loop was started.
     */
    private fun thread(name: String) = Thread.getAllStackTraces().keys.firstOrNull { it.name == name && it.isAlive }

    @Test
    fun processStartWithATokenStartsKeepAliveWatchdogAndPollLoop() {
        val application = app as LineChitApplication
        // Application start resets a stale foreground flag even without a token, yet starts
        // nothing.
        prefs().edit().putBoolean(FOREGROUND, true).apply()
        application.onCreate()
        assertFalse(prefs().getBoolean(FOREGROUND, true))
        assertNull(nextStartedService())

        signIn()
        ringOnNextPoll()
        application.onCreate()
        assertEquals(service, nextStartedService())
        assertEquals(1, alarms().size)
        waitFor("the poll loop's ring") { notification(KeepAliveService.NOTIF_CALL_ID) != null }
        (thread("lc-app-call-poll") as HandlerThread).quit()
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundUntilStopped() {
        val main = startMain()
        assertEquals(true, main.call("startKeepAlive").value)
        val controller = runStartedService()
        val shadow = shadowOf(controller.get())
        // Running, the service is in the foreground with the keep notification, has started the
        // native poll thread and has scheduled the watchdog.
        assertEquals(KeepAliveService.NOTIF_KEEP_ID, shadow.lastForegroundNotificationId)
        assertEquals(KeepAliveService.CHANNEL_KEEP, shadow.lastForegroundNotification.channelId)
        assertTrue(thread("lc-native-call-poll") != null)
        assertEquals(1, alarms().size)

        // Removing the task clears the foreground flag and starts the service again.
        prefs().edit().putBoolean(FOREGROUND, true).apply()
        controller.get().onTaskRemoved(null)
        assertFalse(prefs().getBoolean(FOREGROUND, true))
        assertEquals(service, nextStartedService())

        // stopKeepAlive cancels the alarm and stops the service, yet destroying the service
        // schedules the alarm once more.
        assertEquals(true, main.call("stopKeepAlive").value)
        assertTrue(alarms().isEmpty())
        assertEquals(service, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertEquals(1, alarms().size)
    }

    @Test
    fun bootRestartsKeepAliveOnlyWithAToken() {
        // Without a token, boot starts nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNull(nextStartedService())
        signIn()
        // Signed in, each of the three broadcasts starts the service, and together they leave one
        // alarm.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action))
            idle()
            assertEquals(action, service, nextStartedService())
        }
        assertEquals(1, alarms().size)
    }

    @Test
    fun watchdogAlarmPollsRestartsWithATokenAndAlwaysReschedules() {
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        KeepAliveWatchdog.schedule(app)
        val alarm = alarms().single()
        // The alarm is set 3000 ms ahead on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtMs)
        // Fired without a token it only reschedules. Fired with one, it also restarts the service
        // and polls the ring.
        alarmManager.fireAlarm(alarm)
        waitFor("the rescheduled alarm") { alarms().isNotEmpty() }
        assertNull(nextStartedService())

        signIn()
        ringOnNextPoll()
        alarmManager.fireAlarm(alarms().single())
        waitFor("the restarted service") { nextStartedService() == service }
        waitFor("the polled ring") { notification(KeepAliveService.NOTIF_CALL_ID) != null }
        waitFor("the rescheduled alarm") { alarms().isNotEmpty() }

        KeepAliveWatchdog.cancel(app)
        assertTrue(alarms().isEmpty())
    }

    private companion object {
        const val TOKEN = "flutter.linechit_bg_token"
        const val FOREGROUND = "flutter.lc_app_in_foreground"
    }
}
