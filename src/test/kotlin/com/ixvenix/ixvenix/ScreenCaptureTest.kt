/*
 * Tests the screen-capture channel and ScreenShareService. requestScreenCapture opens the system
 * consent activity. It answers only after the result has come back and the share service has been
 * started, and a second request made meanwhile is refused as busy. ScreenCaptureBridge holds the
 * granted result intent until it is consumed once. clearScreenCapture drops that intent and sends
 * the service its stop action.
 */
package com.ixvenix.ixvenix

import android.app.Activity
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Screen capture consent and the screen-share service. */
@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
    @Test
    fun consentIsGrantedOnceRefusedOrBusy() {
        val main = startMain()
        val activity = shadowOf(main.controller.get())
        val granted = main.capture("requestScreenCapture")
        // The first request stays unanswered while consent is open, and a second one gets busy.
        assertFalse(granted.answered)
        assertEquals("busy", main.capture("requestScreenCapture").errorCode)
        val grant = Intent("projection")
        val before = System.currentTimeMillis()
        // Delivering the result must return at once. The reply comes only after the share service
        // has been started and run.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, grant)
        assertTrue(System.currentTimeMillis() - before < 1000)
        assertFalse(granted.answered)
        assertEquals(ScreenShareService.ACTION_START, runStartedService().intent.action)
        assertEquals(true, answer(granted))
        // The grant is handed out once, after which the bridge holds nothing.
        assertSame(grant, ScreenCaptureBridge.consumeProjectionData())
        assertNull(ScreenCaptureBridge.consumeProjectionData())

        val refused = main.capture("requestScreenCapture")
        // A refused consent answers false.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, refused.value)

        ScreenCaptureBridge.projectionData = grant
        assertEquals(true, main.capture("clearScreenCapture").value)
        assertNull(ScreenCaptureBridge.projectionData)
        assertEquals(ScreenShareService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun screenShareServiceRunsInTheForegroundUntilStopped() {
        val main = startMain()
        val first = main.call("startScreenShareService")
        val service = runStartedService()
        // The call answers true once the service runs in the foreground under notification 7102. A
        // second start also answers true.
        assertEquals(true, answer(first))
        assertEquals(7102, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals(true, answer(main.call("startScreenShareService")))

        assertEquals(true, main.call("stopScreenShareService").value)
        assertFalse(ScreenShareService.isRunning())
        // The service receives the stop intent and stops itself.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)

        // Restarted by the system after its process died: no intent, and no share to show.
        val restarted = Robolectric.buildService(ScreenShareService::class.java).create().get()
        // A restart with a null intent must neither go to the foreground nor count as running.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1)
        assertNull(shadowOf(restarted).lastForegroundNotification)
        assertFalse(ScreenShareService.isRunning())
    }
}
