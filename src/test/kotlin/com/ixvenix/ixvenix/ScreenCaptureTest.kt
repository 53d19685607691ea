package com.ixvenix.ixvenix

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        assertFalse(granted.answered)
        assertEquals("busy", main.capture("requestScreenCapture").errorCode)
        val grant = Intent("projection")
        val before = System.currentTimeMillis()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, grant)
        assertTrue(System.currentTimeMillis() - before < 1000)
        assertFalse(granted.answered)
        waitFor("the screen-share service to be started") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ScreenShareService.ACTION_START, shadowOf(app).peekNextStartedService().action)
        runStartedService()
        waitFor("the grant's answer") { granted.answered }
        assertEquals(true, granted.value)
        assertSame(grant, ScreenCaptureBridge.consumeProjectionData())
        assertNull(ScreenCaptureBridge.consumeProjectionData())

        val refused = main.capture("requestScreenCapture")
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
        waitFor("the screen-share service to be started") { shadowOf(app).peekNextStartedService() != null }
        val service = runStartedService()
        waitFor("the first answer") { first.answered }
        assertEquals(true, first.value)
        assertEquals(7102, shadowOf(service.get()).lastForegroundNotificationId)
        val again = main.call("startScreenShareService")
        waitFor("the second answer") { again.answered }
        assertEquals(true, again.value)

        assertEquals(true, main.call("stopScreenShareService").value)
        assertFalse(ScreenShareService.isRunning())
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
