package com.ixvenix.ixvenix

import android.content.Intent
import kotlin.jvm.JvmStatic

/**
 * Holds the MediaProjection permission result Intent until it is consumed.
 */
object ScreenCaptureBridge {
  @Volatile
  @JvmStatic
  var projectionData: Intent? = null

  @JvmStatic
  fun consumeProjectionData(): Intent? {
    // Clears after reading, so later calls return null until a new result is stored.
    val v = projectionData
    projectionData = null
    return v
  }

  @JvmStatic
  fun clear() {
    projectionData = null
  }
}
