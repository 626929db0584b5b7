/* Stand-in for the engine's DartExecutor: it only hands out the engine's messenger. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
