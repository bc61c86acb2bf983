/*
 * Sets up the default Flutter engine first, then adds TranslationPlugin to its plug-ins so that
 * Dart code can reach it.
 */
package com.draretra.hellowords

import app.speech.TranslationPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(TranslationPlugin())
    }
}
