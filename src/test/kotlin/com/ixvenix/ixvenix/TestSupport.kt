/*
 * Helpers shared by the Robolectric tests. They cover the app and its Flutter preferences file,
 * looper control, and lookups of what the app asked Android for: notifications, alarms, started
 * services and views. Main wraps a built MainActivity and calls its two method channels as Dart
 * would, through callFromDart on the engine's messenger. The app also does work on its own
 * threads, so waitFor alternates idling the main looper with short sleeps until a condition holds
 * or ten seconds pass.
 */
package com.ixvenix.ixvenix

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The Flutter preferences file, whose keys all carry the flutter. prefix used throughout the
 * tests.
 */
fun prefs(): SharedPreferences = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

/**
 * Runs due main-looper tasks and advances the looper clock by ms; with 0 it runs only what is due
 * now.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Lets the main looper and the app's threads run until [cond] holds. */
fun waitFor(what: String, cond: () -> Boolean) {
    // The 10 s limit is wall time, while each round moves looper time by 100 ms, so a long wait
    // can run the looper clock far ahead.
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle(100)
        Thread.sleep(20)
    }
}

class Main(val controller: ActivityController<MainActivity>) {
    /**
     * Carries calls to and from Dart, and records the calls made to Dart.
     */
    val dart: BinaryMessenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    fun call(method: String, args: Any? = null) = dart.callFromDart(MainActivity.CHANNEL, method, args)
    fun capture(method: String) = dart.callFromDart(MainActivity.SCREEN_CAPTURE_CHANNEL, method)
}

fun startMain() = Main(Robolectric.buildActivity(MainActivity::class.java).setup())

/** The answer to [reply] once it has come, from the main thread or another. */
fun answer(reply: BinaryMessenger.Reply): Any? {
    waitFor("the answer") { reply.answered }
    return reply.value
}

/** Runs the service from the next intent that the app started, as Android would. */
@Suppress("UNCHECKED_CAST")
fun runStartedService(): ServiceController<Service> {
    // The start may come from another thread, so this waits until one is recorded before taking
    // it.
    waitFor("a started service") { shadowOf(app).peekNextStartedService() != null }
    val intent = shadowOf(app).nextStartedService
    // The class comes from the intent's component, so any service the app starts can be run.
    val cls = Class.forName(intent.component!!.className) as Class<Service>
    return Robolectric.buildService(cls, intent).create().startCommand(0, 1)
}

/**
 * The shadow ActivityManager then reports one process of this app with the given importance.
 */
fun setImportance(importance: Int) =
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).also { it.importance = importance }))

/**
 * Foreground-service importance is what the tests use for an app that is off screen but kept
 * alive.
 */
fun toBackground() = setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)

fun notification(id: Int): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

fun nextStartedService(): String? = shadowOf(app).nextStartedService?.component?.className

/**
 * A view and all its descendants, each parent before its children, so texts come out in layout
 * order.
 */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Clicks the first text view showing exactly text, and throws if there is none.
 */
fun click(v: View, text: String) = views(v).filterIsInstance<TextView>().first { it.text == text }.performClick()
