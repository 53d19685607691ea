/*
 * Drives the native call poller against a local CallServer that knows two bearer tokens: ME for
 * the app and PEER for the caller. Each test signs the app in by writing the token and API base
 * into the Flutter preferences. It then sends offers or end signals as the peer over plain HTTP
 * and checks what the poller stored in preferences and which call notification it posted. Tests
 * that start the keep-alive service let polling run on its own thread and wait for results. The
 * others call NativeCallPoller.pollOnce for a single pass on the test thread.
 */
package com.ixvenix.ixvenix

import android.app.KeyguardManager
import callserver.CallServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call jobs against the call server stand-in, joined as the Dart side joins them. */
@RunWith(RobolectricTestRunner::class)
class CallServerFlowTest {
    /**
     * Added to the server's clock. Setting it to -60000 stamps the next offer a minute in the
     * past.
     */
    private var clockShift = 0L
    /**
     * Port 0 is passed, so every address is taken from server.base. The lambda is the server's
     * time source.
     */
    private val server = CallServer(0, listOf(ME, PEER)) { System.currentTimeMillis() + clockShift }

    @Before
    fun signIn() {
        // The API base gets a trailing slash here, while peer joins slash-led paths to server.base
        // directly.
        prefs().edit().putString("flutter.linechit_bg_token", ME)
            .putString("flutter.linechit_bg_api_base", server.base + "/").apply()
    }

    @After
    fun tearDown() {
        NativeCallPoller.stop()
        server.close()
    }

    /**
     * Sends a GET when body is null and a POST with the JSON body otherwise, then parses the reply
     * as one JSON object. An error status makes inputStream throw, which fails the test.
     */
    private fun peer(path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(server.base + path).openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $PEER")
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /**
     * An offer from the peer to ME in conversation 7, with caller name Ann and video on. payload
     * can carry flags such as restart.
     */
    private fun offer(callId: String, payload: JSONObject? = null) = peer("/call/offer", JSONObject()
        .put("to", ME).put("conversation_id", 7).put("call_id", callId)
        .put("from_user_name", "Ann").put("video", true).put("payload", payload))

    /**
     * Starts the keep-alive service through the Dart channel, then runs the service start this
     * recorded, so its poll loop begins.
     */
    private fun startKeepAlive() {
        assertEquals(true, startMain().call("startKeepAlive").value)
        runStartedService()
    }

    private fun str(key: String) = prefs().getString(key, null)

    @Test
    fun backgroundOfferRingsUntilTheCallerEnds() {
        startKeepAlive()
        // With the process in the background the poller rings natively instead of only storing the
        // offer for Dart.
        toBackground()
        offer("c1")
        waitFor("the call notification") { notification(KeepAliveService.NOTIF_CALL_ID) != null }
        assertEquals("c1", str(ACTIVE))
        assertEquals("c1", str(NOTIFIED))
        assertEquals("incoming", str(ACTION))
        assertEquals("Ann", notification(KeepAliveService.NOTIF_CALL_ID)!!.extras.getString("android.title"))
        // The offer is signal 1, so the cursor now stands at 1.
        assertEquals(1L, prefs().getLong(AFTER, 0))

        peer("/call/end", JSONObject().put("conversation_id", 7).put("call_id", "c1").put("reason", "hangup"))
        waitFor("the end") { notification(KeepAliveService.NOTIF_CALL_ID) == null }
        assertNull(str(ACTIVE))
        assertNull(str(NOTIFIED))
        // The end is signal 2, so the loop keeps polling after it.
        waitFor("the next poll") { server.requests.last() == "GET /call/poll?after_id=2" }
    }

    @Test
    fun foregroundOfferIsOnlyStoredForDart() {
        startKeepAlive()
        // Without toBackground the app counts as in the foreground: the offer is only kept under
        // PENDING, no call becomes active and nothing is posted.
        offer("c1")
        waitFor("the stored offer") { str(PENDING) != null }
        assertEquals("c1", JSONObject(str(PENDING)!!).getString("call_id"))
        assertNull(str(ACTIVE))
        assertNull(str(ACTION))
        assertNull(notification(KeepAliveService.NOTIF_CALL_ID))
    }

    @Test
    fun declineOnTheCallScreenEndsTheCallForTheCaller() {
        // A locked keyguard makes the call notification carry a full-screen intent, which the test
        // then opens as the call screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        toBackground()
        offer("c1")
        // One poll on this thread, so the notification exists as soon as it returns.
        NativeCallPoller.pollOnce(app)
        val full = notification(KeepAliveService.NOTIF_CALL_ID)!!.fullScreenIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(full).savedIntent).setup().get()
        click(screen.window.decorView, "Decline")
        assertTrue(screen.isFinishing)
        assertEquals("decline", str(ACTION))
        // The decline reaches the server off the main thread, so the peer polls until one signal
        // is waiting.
        waitFor("the caller's end signal") {
            peer("/call/poll?after_id=0").getJSONArray("signals").length() == 1
        }
        // The signal must be an end for c1 with reason declined.
        val end = peer("/call/poll").getJSONArray("signals").getJSONObject(0)
        assertEquals("end c1 declined", "${end.getString("type")} ${end.getString("call_id")} ${end.getJSONObject("payload").getString("reason")}")
    }

    @Test
    fun staleRestartAndRingingOffersAreSkipped() {
        toBackground()
        // The first offer is a minute old and the second carries restart, so neither rings, yet
        // the cursor still moves past both to 2.
        clockShift = -60_000
        offer("old")
        clockShift = 0
        offer("re", JSONObject().put("restart", 1))
        NativeCallPoller.pollOnce(app)
        assertNull(str(ACTIVE))
        assertEquals(2L, prefs().getLong(AFTER, 0))

        // c1 becomes signal 3 and rings. The repeat of c1 as signal 4 finds it already ringing, so
        // PENDING keeps offer 3, ACTION stays unset and only the cursor moves to 4.
        offer("c1")
        NativeCallPoller.pollOnce(app)
        assertEquals("c1", str(ACTIVE))
        prefs().edit().remove(ACTION).apply()
        offer("c1")
        NativeCallPoller.pollOnce(app)
        assertEquals(3L, JSONObject(str(PENDING)!!).getLong("id"))
        assertNull(str(ACTION))
        assertEquals(4L, prefs().getLong(AFTER, 0))
    }

    @Test
    fun pendingOfferIsUsedWhenNoFreshOfferIsInTheWindow() {
        toBackground()
        offer("c1")
        // With the cursor at 1 the poll window holds no fresh offer, yet c1 still becomes active
        // from the pending offer.
        prefs().edit().putLong(AFTER, 1).apply()
        NativeCallPoller.pollOnce(app)
        assertEquals("GET /call/poll?after_id=1", server.requests.last())
        assertEquals("c1", str(ACTIVE))
    }

    @Test
    fun anErrorAnswerLeavesTheStoredStateAlone() {
        toBackground()
        offer("c1")
        // A token the server does not know gets an error answer, and every preference, cursor
        // included, must stay exactly as it was.
        prefs().edit().putString("flutter.linechit_bg_token", "nobody").apply()
        val before = prefs().all
        NativeCallPoller.pollOnce(app)
        assertEquals(before, prefs().all)
    }

    /**
     * Preference keys shared with the Dart side: the ringing call id, the call a ring was posted
     * for, the offer kept for Dart, the last call action and the poll cursor.
     */
    private companion object {
        const val ME = "me-token"
        const val PEER = "peer-token"
        const val ACTIVE = "flutter.lc_bg_active_call_id"
        const val NOTIFIED = "flutter.lc_bg_call_ring_notified"
        const val PENDING = "flutter.linechit_pending_incoming_offer"
        const val ACTION = "flutter.linechit_pending_call_action"
        const val AFTER = "flutter.lc_bg_call_after_id"
    }
}
