/*
 * Runs the app from a calls file instead of fixed cases. Each line that is neither blank nor
 * starts with # is either close, which ends the ad on screen, or a method name with key=value
 * arguments sent on the bridge's channel. The main looper is idled after every line, and the
 * activity is destroyed at the end. The helpers below are shared with BridgeTest.
 */
package com.norletix.release

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File

/**
 * The start command: `mvn -q test -Dtest=Launch -Dcalls=FILE [-Dcert=FILE]`. Launches MainActivity
 * as Android does and plays Dart's part from FILE, one line at a time (see README), printing every
 * reply as it comes; at the end it destroys the activity, as leaving the app does.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        // The certificate is set before the activity is built, so a preload's sha1 is that file's
        // fingerprint.
        System.getProperty("cert")?.let { sign(File(it).readBytes()) }
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        File(System.getProperty("calls")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            when {
                line.isBlank() || words[0].startsWith("#") -> {}
                // Only "close watched" closes an ad as watched; any other second word, or none,
                // closes it unwatched. With no ad on screen it does nothing.
                words[0] == "close" -> PAGSdk.closeAd(words.getOrNull(1) == "watched")
                else -> {
                    val args = words.drop(1).associate {
                        // A word without '=' gets an empty value. Only exactly true or false
                        // become Booleans, so appId=8100001 stays the String "8100001". For a
                        // repeated key, the last word wins.
                        val value = it.substringAfter('=', "")
                        it.substringBefore('=') to (value.toBooleanStrictOrNull() ?: value)
                    }
                    // Replies print as they arrive, so a show's line appears only after a later
                    // close line.
                    app.get().call(words[0], args) { println("${words[0]} -> $it") }
                }
            }
            idle()
        }
        app.destroy()
        idle()
    }
}

/**
 * Runs the tasks queued on the main looper, so answers the bridge posts there arrive before the
 * caller goes on.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Gives the app's package [certificate] as its signing certificate, as Android does for a signed app. */
fun sign(certificate: ByteArray) {
    val app = RuntimeEnvironment.getApplication()
    val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
    shadowOf(signingInfo).setSignatures(arrayOf(Signature(certificate)))
    // Stored on the package's own PackageInfo, so later package-manager lookups return this
    // certificate.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
}

/** Sends a call from Dart over the bridge's channel; [reply] gets each answer, or "notImplemented". */
fun MainActivity.call(method: String, args: Map<String, Any>, reply: (Any?) -> Unit) =
    flutterEngine!!.dartExecutor.binaryMessenger.send(PangleRewardedBridge.CHANNEL, MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) = reply(result)
            // notImplemented becomes the string "notImplemented", so it can be compared and
            // printed like any other reply.
            override fun notImplemented() = reply("notImplemented")
        })
