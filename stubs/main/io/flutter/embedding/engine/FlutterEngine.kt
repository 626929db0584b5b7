/* Stand-in for the Flutter engine: no Dart VM, just the messenger its Dart side talks through. */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
