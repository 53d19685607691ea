package com.ixvenix.ixvenix

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric, its Android host here (README: "Start the app"):
 * Robolectric creates LineChitApplication and MainActivity from the manifest with the
 * stand-in Flutter engine; this prints what the app does and ends by itself.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        say("application ${app.javaClass.simpleName} created")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        say("MainActivity resumed")
        say("${MainActivity.CHANNEL} canUseFullScreenIntent -> " +
            dart.callFromDart(MainActivity.CHANNEL, "canUseFullScreenIntent"))
        say("${MainActivity.SCREEN_CAPTURE_CHANNEL} clearScreenCapture -> " +
            dart.callFromDart(MainActivity.SCREEN_CAPTURE_CHANNEL, "clearScreenCapture"))
        say("done")
    }

    private fun say(line: String) = println("[app] $line")
}
