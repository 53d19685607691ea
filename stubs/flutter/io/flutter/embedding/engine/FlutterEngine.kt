// Stand-in for the Flutter engine: no Dart runs here; its executor's messenger
// plays the Dart side of the method channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The context is ignored, while Flutter's engine uses it to load and start native code.
 */
class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
