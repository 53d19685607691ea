// Stand-in for the Flutter engine's Dart executor: it only holds the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Runs no Dart, and unlike Flutter's executor it is not a messenger itself.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
