// Stand-in for the Flutter embedding's FlutterActivity (the host program that runs Dart), which no
// registry serves here: it switches to the normal theme, creates the engine and hands it over.
package io.flutter.embedding.android

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest's launch theme shows until Flutter runs; then the theme named in the meta-data.
        val metaData = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
        metaData?.getInt("io.flutter.embedding.android.NormalTheme")?.takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Empty here, while the real FlutterActivity registers the app's generated plugins in this
     * method.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }
}
