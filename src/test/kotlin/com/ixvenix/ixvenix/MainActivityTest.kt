/*
 * Covers what MainActivity does itself: the two method channels it registers, the lock-screen
 * window flag and foreground tracking in preferences. It also covers error replies, message
 * notifications, the poll cursor seed and the full-screen intent permission. Each test starts the
 * activity with startMain and calls channel methods as Dart would, reading replies through
 * toString, value or errorCode.
 */
package com.ixvenix.ixvenix

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun foreground() = prefs().getBoolean("flutter.lc_app_in_foreground", false)

    @Test
    fun mainScreenRegistersBothChannelsAndTracksTheForeground() {
        val main = startMain()
        // Both channels answer success true, which shows both were registered.
        assertEquals("success true", main.capture("clearScreenCapture").toString())
        assertEquals("success true", main.call("dismissCallBanner").toString())
        val flags = main.controller.get().window.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        assertTrue(foreground())
        // Pause clears the foreground flag. It is set again by hand so that stop can be seen
        // clearing it too.
        main.controller.pause()
        assertFalse(foreground())
        prefs().edit().putBoolean("flutter.lc_app_in_foreground", true).apply()
        main.controller.stop()
        assertFalse(foreground())
    }

    @Test
    fun unknownMethodsAreNotImplementedAndThrowingOnesAnswerNativeError() {
        val main = startMain()
        assertEquals("not implemented", main.call("noSuchMethod").toString())
        assertEquals("not implemented", main.capture("noSuchMethod").toString())
        // A non-numeric id makes showMessage throw, and Dart gets the native_error code instead of
        // a crash.
        assertEquals("native_error", main.call("showMessage", mapOf("id" to "seven")).errorCode)
    }

    @Test
    fun showMessagePostsOnTheMessagesChannel() {
        val reply = startMain().call("showMessage", mapOf("id" to 123456, "title" to "Ann", "body" to "Hello"))
        assertEquals(true, reply.value)
        // For message id 123456 the notification is expected under id 10000 + 23456.
        val n = notification(10000 + 23456)!!
        assertEquals(KeepAliveService.CHANNEL_MSG, n.channelId)
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_BIG_TEXT))
        // Auto-cancel, so a tap removes the message.
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    @Test
    fun syncCallCursorSeedsThePollCursor() {
        // The cursor is stored as a long, and a flag records that it was seeded.
        assertEquals(true, startMain().call("syncCallCursor", mapOf("afterId" to 42)).value)
        assertEquals(42L, prefs().getLong("flutter.lc_bg_call_after_id", 0))
        assertTrue(prefs().getBoolean("flutter.lc_native_call_seeded", false))
    }

    @Test
    fun fullScreenIntentPermissionIsReportedAndItsSettingsOpen() {
        val main = startMain()
        // The reply must match whatever the platform reports.
        val can = app.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent()
        assertEquals(can, main.call("canUseFullScreenIntent").value)
        assertEquals(true, main.call("openFullScreenIntentSettings").value)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
        // The settings screen opens for this app's own package.
        assertEquals("package:" + app.packageName, settings.dataString)
    }
}
