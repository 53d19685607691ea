/*
 * Exercises the incoming-call path without a server. A call is made to look ringing by writing its
 * id under ACTIVE and NOTIFIED. The Dart channel methods, KeepAliveService.showCall and
 * IncomingCallActivity are then driven directly. Checks read back the call notification's layout
 * texts and intents, the audio mode, wake lock and focus, and the action recorded for Dart under
 * ACTION. The keyguard and power shadows decide whether a full-screen intent is expected, and idle
 * advances looper time so reposting and screen timeouts can be seen.
 */
package com.ixvenix.ixvenix

import android.app.KeyguardManager
import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager

/** The incoming-call alert, ringtone, answer and decline, the call screen, cancel and dismiss. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    private fun banner() = notification(KeepAliveService.NOTIF_CALL_ID)

    /**
     * Sets the device state that decides whether the call notification gets a full-screen intent.
     * The defaults give a locked, awake device.
     */
    private fun lock(locked: Boolean = true, interactive: Boolean = true) {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(interactive)
    }

    /**
     * The state a ringing call is in. Clearing these keys is what stops reposting and closes the
     * call screen.
     */
    private fun ringing(callId: String = "c1") =
        prefs().edit().putString(ACTIVE, callId).putString(NOTIFIED, callId).apply()

    private fun action() = prefs().getString(ACTION, null)

    @Test
    fun openIncomingCallPostsTheRingingCallNotification() {
        // Gives the shadow media player a 1000 ms track with no preparation delay, so a ringtone
        // can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        assertEquals(true, startMain().call("openIncomingCall", mapOf("caller" to "Ann", "video" to true)).value)
        val n = banner()!!
        assertEquals(KeepAliveService.CHANNEL_CALL, n.channelId)
        // Both the collapsed and expanded layouts must list caller, call kind, Decline and Answer
        // in view order.
        for (views in listOf(n.contentView, n.bigContentView)) {
            assertEquals(listOf("Ann", "Incoming video call", "Decline", "Answer"), texts(views.apply(app, FrameLayout(app))))
        }
        // The default device is unlocked and awake, so no full-screen intent is attached.
        assertNull(n.fullScreenIntent)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        assertEquals("incoming", action())
    }

    @Test
    fun wakeIncomingCallPostsThroughCallWakeReceiver() {
        // A blank caller falls back to Incoming call, and without video the text says voice call.
        // The notification only appears once the main looper has run the receiver.
        assertEquals(true, startMain().call("wakeIncomingCall", mapOf("caller" to " ")).value)
        assertNull(banner())
        idle()
        assertEquals("Incoming call", banner()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Incoming voice call", banner()!!.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun fullScreenIntentOnlyWhenLockedOrNotInteractive() {
        // Unlocked and awake gets no full-screen intent, while locked or screen off gets one.
        // launch starts the call screen in exactly those same cases.
        for ((locked, interactive) in listOf(false to true, true to true, false to false)) {
            lock(locked, interactive)
            KeepAliveService.showCall(app, "Ann", true)
            val full = banner()!!.fullScreenIntent
            assertEquals("$locked $interactive", locked || !interactive, full != null)
            IncomingCallActivity.launch(app, "Ann", true)
            assertEquals(full != null, shadowOf(app).nextStartedActivity != null)
        }
        // The last case left a full-screen intent, which must open IncomingCallActivity with the
        // caller as an extra.
        val screen = shadowOf(banner()!!.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("Ann", screen.getStringExtra(IncomingCallActivity.EXTRA_CALLER))
    }

    @Test
    fun bannerIsRepostedWhileTheCallRingsAndNotAfterItIsCleared() {
        ringing()
        KeepAliveService.postIncomingCallFullScreen(app, "Ann", false)
        val first = banner()
        // After 3.5 s of looper time the banner is posted again as a new object. Once the call
        // keys are cleared, 7 s more bring no repost.
        idle(3500)
        val repost = banner()!!
        assertNotSame(first, repost)
        prefs().edit().remove(ACTIVE).remove(NOTIFIED).apply()
        idle(7000)
        assertSame(repost, banner())
    }

    @Test
    fun anAnswerOrDeclineAlreadyRecordedIsNotOverwrittenByIncoming() {
        // An answer or decline already recorded wins over a later incoming alert.
        for (recorded in listOf("answer", "decline")) {
            prefs().edit().putString(ACTION, recorded).apply()
            MainActivity.launchIncomingCall(app, "Ann")
            assertEquals(recorded, action())
        }
    }

    @Test
    fun ringtonePlaysTheAppToneWithFocusAndRingVolume() {
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Ring volume starts at 1, and ringing must raise it to 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0)
        val main = startMain()
        main.call("stopRingtone") // a ring left by an earlier test in this JVM
        assertEquals(true, main.call("startRingtone").value)
        // Exactly one player is created, and it is playing and looping.
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING))
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)

        assertEquals(true, main.call("stopRingtone").value)
        // Stopping releases the player, puts the audio mode back to normal and abandons the focus
        // request.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun answerFromTheNotificationOpensTheAppAndTellsDart() {
        KeepAliveService.showCall(app, "Ann", false)
        // Sending the content intent is a tap on the notification body, which counts as answer.
        banner()!!.contentIntent.send()
        // The activity the tap started is built from its recorded intent, as Android would deliver
        // it.
        val main = Main(Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup())
        assertEquals("answer", action())
        assertTrue(prefs().getBoolean(AUTO_ANSWER, false))
        assertNull(banner())
        // Dart hears exactly one onCallAction carrying answer.
        assertEquals(listOf("onCallAction {action=answer}"), main.dart.callsToDart.map { "${it.second.method} ${it.second.arguments}" })

        // An answer through the broadcast receiver also starts MainActivity with the answer
        // action.
        app.sendBroadcast(Intent(app, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_ANSWER))
        idle()
        assertEquals("answer", shadowOf(app).nextStartedActivity?.getStringExtra(MainActivity.EXTRA_CALL_ACTION))
    }

    @Test
    fun declineFromTheNotificationCancelsTheCallAndTellsDart() {
        val main = startMain()
        ringing()
        // AUTO_ANSWER is set first to show that a decline clears it once MainActivity gets the new
        // intent.
        prefs().edit().putBoolean(AUTO_ANSWER, true).apply()
        KeepAliveService.showCall(app, "Ann", false)
        // Inflates the notification's layout and clicks its Decline button.
        click(banner()!!.contentView.apply(app, FrameLayout(app)), "Decline")
        idle()
        assertNull(banner())
        assertNull(prefs().getString(ACTIVE, null))
        assertNull(prefs().getString(NOTIFIED, null))
        assertEquals("decline", action())

        // Hands the activity start that the decline made to the running MainActivity as a new
        // intent.
        main.controller.newIntent(shadowOf(app).nextStartedActivity)
        assertFalse(prefs().getBoolean(AUTO_ANSWER, true))
        assertEquals("onCallAction", main.dart.callsToDart.single().second.method)
        assertEquals("decline", main.dart.callsToDart.single().second.argument<String>("action"))
    }

    @Test
    fun callScreenShowsTheCallAndClosesWhenTheCallEndsOrTimesOut() {
        // Locked, so a new call screen stays open until something closes it.
        lock()
        ringing()
        fun screen() = Robolectric.buildActivity(IncomingCallActivity::class.java,
            Intent(app, IncomingCallActivity::class.java).putExtra("caller", "Ann").putExtra("video", true)).setup().get()
        val ended = screen()
        assertEquals(listOf("Ann", "Incoming video call", "Decline", "Answer"), texts(ended.findViewById<View>(android.R.id.content)!!))
        // The screen watches the call keys: still open after 1 s, finished within 1 s of their
        // removal.
        idle(1000)
        assertFalse(ended.isFinishing)
        prefs().edit().remove(ACTIVE).remove(NOTIFIED).apply()
        idle(1000)
        assertTrue(ended.isFinishing)

        ringing()
        val unanswered = screen()
        // Left unanswered, the screen closes between 44 s and 45 s and clears the active call id.
        idle(44_000)
        assertFalse(unanswered.isFinishing)
        idle(1000)
        assertTrue(unanswered.isFinishing)
        assertNull(prefs().getString(ACTIVE, null))

        ringing()
        val shown = screen()
        // finishIfShowing closes whichever call screen is open.
        IncomingCallActivity.finishIfShowing()
        assertTrue(shown.isFinishing)

        val answered = screen()
        // Answer finishes the screen, starts MainActivity with the answer action and records
        // answer for Dart.
        click(answered.window.decorView, "Answer")
        assertTrue(answered.isFinishing)
        assertEquals("answer", shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_CALL_ACTION))
        assertEquals("answer", action())

        // Unlocked and awake, a new call screen finishes as soon as it is created.
        lock(false)
        assertTrue(screen().isFinishing)
    }

    @Test
    fun dismissRemovesOnlyTheBannerAndCancelClearsTheCall() {
        lock()
        ringing()
        val main = startMain()
        main.call("openIncomingCall", mapOf("caller" to "Ann"))
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
            shadowOf(banner()!!.fullScreenIntent).savedIntent).setup().get()
        // dismissCallBanner removes the banner and closes the screen but keeps the call active,
        // and no repost follows 3.5 s later. cancelCall also clears both call keys and resets the
        // audio mode.
        assertEquals(true, main.call("dismissCallBanner").value)
        assertNull(banner())
        assertTrue(screen.isFinishing)
        assertEquals("c1", prefs().getString(ACTIVE, null))
        idle(3500)
        assertNull(banner())

        main.call("openIncomingCall", mapOf("caller" to "Ann"))
        assertEquals(true, main.call("cancelCall").value)
        assertNull(banner())
        assertNull(prefs().getString(ACTIVE, null))
        assertNull(prefs().getString(NOTIFIED, null))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    /**
     * AUTO_ANSWER is set by an answer from the notification and cleared by a decline.
     */
    private companion object {
        const val ACTIVE = "flutter.lc_bg_active_call_id"
        const val NOTIFIED = "flutter.lc_bg_call_ring_notified"
        const val ACTION = "flutter.linechit_pending_call_action"
        const val AUTO_ANSWER = "flutter.linechit_auto_answer"
    }
}
