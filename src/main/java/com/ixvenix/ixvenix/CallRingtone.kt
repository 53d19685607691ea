/*
 * Owns a single process-wide ringing session. Start tears down any previous session, switches the
 * audio mode to ringtone, requests transient focus and raises a low ring volume. It then tries the
 * looping raw-resource MediaPlayer and falls back to a system Ringtone. Shared fields are changed
 * under lock on the main thread through runOnMainSync. Stop and player errors end in stopLocked,
 * which releases both players, abandons focus, restores the mode and clears the start time, while
 * startedAtElapsed also debounces repeated starts.
 */
package com.ixvenix.ixvenix

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays [R.raw.ringtone] for incoming calls.
 *
 * Uses a looping [MediaPlayer], falling back to a system [Ringtone], and runs all
 * playback on the **main thread**.
 */
object CallRingtone {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()

    @Volatile private var player: MediaPlayer? = null
    @Volatile private var ringtone: Ringtone? = null
    @Volatile private var audioManager: AudioManager? = null
    @Volatile private var focusRequest: AudioFocusRequest? = null
    /**
     * Zero means idle; it is set only after sound actually starts, so a failed attempt never
     * triggers the debounce.
     */
    @Volatile private var startedAtElapsed: Long = 0L

    fun start(context: Context) {
        val app = context.applicationContext
        runOnMainSync {
            synchronized(lock) {
                // Example: a second start 800 ms after the first, while the player still plays,
                // returns early; at 2500 ms, or when nothing is playing, the old session is torn
                // down and restarted.
                if (SystemClock.elapsedRealtime() - startedAtElapsed < 2000L) {
                    // Already ringing: ignore repeated starts within 2 s.
                    try {
                        if (player?.isPlaying == true) return@runOnMainSync
                        if (ringtone?.isPlaying == true) return@runOnMainSync
                    } catch (_: Throwable) {
                    }
                }
                // Clearing any previous player, focus and mode first keeps two sessions from
                // overlapping.
                stopLocked()
                try {
                    val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    if (am != null) {
                        audioManager = am
                        try {
                            am.mode = AudioManager.MODE_RINGTONE
                        } catch (_: Throwable) {
                        }
                        requestFocus(am)
                        // Keep ring stream reasonably high so incoming calls are audible.
                        try {
                            val max = am.getStreamMaxVolume(AudioManager.STREAM_RING)
                            val cur = am.getStreamVolume(AudioManager.STREAM_RING)
                            // Example: with a max of 7, 0.6 gives 4, so a level of 3 or less is
                            // raised to (7 * 0.85).toInt() = 5; coerceAtLeast(1) keeps a very
                            // small max from yielding 0.
                            if (max > 0 && cur < (max * 0.6f).toInt()) {
                                am.setStreamVolume(
                                    AudioManager.STREAM_RING,
                                    (max * 0.85f).toInt().coerceAtLeast(1),
                                    0,
                                )
                            }
                        } catch (_: Throwable) {
                        }
                    }
                    if (!startMediaPlayer(app)) {
                        startSystemRingtone(app)
                    }
                } catch (_: Throwable) {
                    // A failure partway through setup rolls back mode, focus and any partly built
                    // player.
                    stopLocked()
                }
            }
        }
    }

    /**
     * The context is accepted but unused, since stopping needs only the shared state.
     */
    fun stop(@Suppress("UNUSED_PARAMETER") context: Context? = null) {
        stopSync()
    }

    private fun startMediaPlayer(app: Context): Boolean {
        var mp: MediaPlayer? = null
        return try {
            val afd: AssetFileDescriptor = app.resources.openRawResourceFd(R.raw.ringtone)
                ?: return false
            mp = MediaPlayer()
            try {
                mp.setAudioAttributes(ringAttrs())
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            } finally {
                // The descriptor can be closed right after setDataSource because MediaPlayer does
                // not need the caller's descriptor once the source is set.
                try {
                    afd.close()
                } catch (_: Throwable) {
                }
            }
            mp.isLooping = true
            mp.setVolume(1f, 1f)
            // An async playback error stops everything; returning true marks the error handled, so
            // no completion callback follows.
            mp.setOnErrorListener { _, _, _ ->
                stopSync()
                true
            }
            // prepare is synchronous, so it blocks the main thread until the player is ready.
            mp.prepare()
            mp.start()
            player = mp
            startedAtElapsed = SystemClock.elapsedRealtime()
            true
        } catch (_: Throwable) {
            // The half-built player is released and false makes start fall back to the system
            // ringtone.
            try {
                mp?.release()
            } catch (_: Throwable) {
            }
            player = null
            false
        }
    }

    private fun startSystemRingtone(app: Context) {
        try {
            val uri = Uri.parse(
                "android.resource://" +
                    app.packageName + "/" + R.raw.ringtone,
            )
            val rt = RingtoneManager.getRingtone(app, uri) ?: return
            // Ringtone looping exists only from API 28; on earlier versions the fallback plays
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                rt.isLooping = true
            }
            try {
                rt.audioAttributes = ringAttrs()
            } catch (_: Throwable) {
            }
            rt.play()
            ringtone = rt
            startedAtElapsed = SystemClock.elapsedRealtime()
        } catch (_: Throwable) {
        }
    }

    private fun ringAttrs(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    private fun stopSync() {
        runOnMainSync {
            synchronized(lock) { stopLocked() }
        }
    }

    /**
     * Runs inline when already on the main thread, which avoids waiting on a latch that only this
     * thread could release. Otherwise it posts and waits at most 2 s, and the caller continues
     * even if block has not run yet.
     */
    private fun runOnMainSync(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        mainHandler.post {
            try {
                block()
            } finally {
                latch.countDown()
            }
        }
        try {
            latch.await(2, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    private fun requestFocus(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(ringAttrs())
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener { }
                    .build()
                focusRequest = req
                am.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        } catch (_: Throwable) {
        }
    }

    private fun abandonFocus() {
        try {
            val am = audioManager ?: return
            try {
                // The mode is restored only if it is still MODE_RINGTONE.
                if (am.mode == AudioManager.MODE_RINGTONE) {
                    am.mode = AudioManager.MODE_NORMAL
                }
            } catch (_: Throwable) {
            }
            // Before API 26 focus was requested with a null listener, so abandoning with null
            // releases that same request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (_: Throwable) {
        }
        focusRequest = null
        audioManager = null
    }

    private fun stopLocked() {
        // Each field is read and nulled before release, so a later stop finds nothing to release
        // again.
        val mp = player
        player = null
        if (mp != null) {
            try {
                if (mp.isPlaying) mp.stop()
            } catch (_: Throwable) {
            }
            try {
                mp.reset()
            } catch (_: Throwable) {
            }
            try {
                mp.release()
            } catch (_: Throwable) {
            }
        }
        val rt = ringtone
        ringtone = null
        if (rt != null) {
            try {
                if (rt.isPlaying) rt.stop()
            } catch (_: Throwable) {
            }
        }
        abandonFocus()
        // Resetting to zero lets the next start skip the debounce.
        startedAtElapsed = 0L
    }
}
