package com.ixvenix.ixvenix

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bothChannelsAnswerThroughTheEngine() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        assertEquals("success false", dart.callFromDart(MainActivity.CHANNEL, "canUseFullScreenIntent").toString())
        assertEquals("success true", dart.callFromDart(MainActivity.SCREEN_CAPTURE_CHANNEL, "clearScreenCapture").toString())
    }
}
