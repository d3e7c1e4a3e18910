/*
 * Starts the app as a Flutter activity whose engine carries the Pangle bridge. The bridge's
 * WebView step runs before the activity is created, the bridge attaches once the engine is
 * configured, and it detaches before the engine's cleanup.
 */
package com.norletix.release

import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** The app's start: Flutter's activity with the Pangle bridge on its engine. */
class MainActivity : FlutterActivity() {

    private val pangleBridge = PangleRewardedBridge()

    override fun onCreate(savedInstanceState: Bundle?) {
        PangleRewardedBridge.prepareWebView(this)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        pangleBridge.attach(this, flutterEngine)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        pangleBridge.detach()
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
