/*
 * Stand-in for Flutter's FlutterActivity: onCreate creates the engine and calls
 * configureFlutterEngine; onDestroy calls cleanUpFlutterEngine. No view or Dart UI is shown.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let(::cleanUpFlutterEngine)
        flutterEngine = null
        super.onDestroy()
    }
}
