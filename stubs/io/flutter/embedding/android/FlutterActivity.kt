// Stand-in for the Flutter embedding's FlutterActivity: no Dart code runs; onCreate makes the
// engine and hands it to configureFlutterEngine, as the real activity does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This engine runs no Dart, unlike the real activity, which also starts a Dart entrypoint.
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
