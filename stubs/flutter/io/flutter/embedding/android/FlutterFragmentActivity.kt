// Stand-in for the Flutter engine's host activity (the engine is not in this repo):
// while the activity is created it makes a FlutterEngine and hands it to
// configureFlutterEngine, as the real host does once its engine is attached.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Extends ComponentActivity here, while Flutter's class extends FragmentActivity and hosts a
 * FlutterFragment.
 */
open class FlutterFragmentActivity : ComponentActivity() {

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
