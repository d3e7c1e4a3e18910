/*
 * Drives MainActivity under Robolectric by sending calls on the bridge's channel as Dart would,
 * while the Pangle and Flutter stubs answer at once, and checks each reply. Each test resets the
 * SDK's static init flag and builds a fresh activity. A show's reply stays pending until close, so
 * tests keep show's list and check it after closing.
 */
package com.norletix.release

import android.graphics.drawable.LayerDrawable
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var app: ActivityController<MainActivity>

    @Before
    fun start() {
        // The SDK is process-wide and outlives a test; each test starts before init.
        ReflectionHelpers.setStaticField(PAGSdk::class.java, "inited", false)
        // setup() runs create, start and resume, so the bridge is attached to the engine before
        // any test sends.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Sends a call as Dart does; the list gathers its replies, those that come later too. */
    private fun send(method: String, vararg args: Pair<String, Any>): List<Any?> {
        val replies = mutableListOf<Any?>()
        app.get().call(method, mapOf(*args)) { replies += it }
        idle()
        return replies
    }

    /**
     * Plays the viewer closing the ad on screen; idle lets the bridge's answer reach the list of
     * the show still waiting.
     */
    private fun close(watched: Boolean) { PAGSdk.closeAd(watched); idle() }

    /**
     * The single reply a preload gives: one map with ok, code, message and sha1. A success carries
     * code 0 and empty strings; load(false, 4002, "4002 invalid placement ads") is the
     * bad-placement reply.
     */
    private fun load(ok: Boolean, code: Int = 0, message: String = "", sha1: String = "") =
        listOf(hashMapOf("ok" to ok, "code" to code, "message" to message, "sha1" to sha1))

    private fun initAndPreload(): List<Any?> {
        assertEquals(listOf(true), send("init", "appId" to "8100001", "debug" to true))
        return send("preload", "placementId" to "980001")
    }

    @Test
    fun startsWithThemesIconAndChannel() {
        val activity = app.get()
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertEquals(R.style.NormalTheme, shadowOf(activity).callGetThemeResId())
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(3, (activity.getDrawable(R.drawable.launch_background) as LayerDrawable).numberOfLayers)
        assertEquals(0xFFFFFFFF.toInt(), activity.getColor(R.color.splash_background))
        // The handler is attached here, so this notImplemented comes from the bridge refusing an
        // unknown method, not from the messenger.
        assertEquals(listOf("notImplemented"), send("unknown"))
    }

    @Test
    fun initAnswersTrueOnceUpAndFalseWhenRefused() {
        assertEquals(listOf(false), send("init", "appId" to ""))
        assertEquals(listOf(true), send("init", "appId" to "8100001"))
        // The stub refuses an empty appId with 4000, so true here shows that an SDK already up
        // answers init without that failing call deciding the reply.
        assertEquals(listOf(true), send("init", "appId" to ""))
    }

    @Test
    fun preloadCachesAnAdWithNoSha1Unsigned() {
        // No certificate was set with sign, so the reply's sha1 is empty.
        assertEquals(load(true), initAndPreload())
        assertEquals(listOf(true), send("isReady"))
    }

    @Test
    fun preloadErrors() {
        assertEquals(load(false, message = "empty placement"), send("preload"))
        // "sdk not inited" differs from the stub's "sdk not initialized", so this refusal comes
        // from the bridge's own check before any load.
        assertEquals(load(false, message = "sdk not inited"), send("preload", "placementId" to "980001"))
        assertEquals(listOf(true), send("init", "appId" to "8100001"))
        // The message is the stub's code, a space, then its text: 4002 and "invalid placement
        // ads".
        assertEquals(load(false, 4002, "4002 invalid placement ads"), send("preload", "placementId" to "ads"))
    }

    @Test
    fun newPlacementDropsTheCachedAd() {
        initAndPreload()
        assertEquals(load(false, 4002, "4002 invalid placement ads"), send("preload", "placementId" to "ads"))
        // A failed preload of another placement leaves nothing cached from the earlier one.
        assertEquals(listOf(false), send("isReady"))
        // A new placement while the old one still loads gets its own load, not the old one's ad.
        app.get().call("preload", mapOf("placementId" to "980001")) {}
        assertEquals(load(false, 4002, "4002 invalid placement ads"), send("preload", "placementId" to "ads"))
        assertEquals(listOf(false), send("isReady"))
    }

    @Test
    fun showWatchedToTheEndEarns() {
        initAndPreload()
        val shown = send("show")
        assertEquals(listOf("failed:showing"), send("show"))
        // The show took the cached ad, so none is ready while it is on screen.
        assertEquals(listOf(false), send("isReady"))
        close(watched = true)
        assertEquals(listOf("earned"), shown)
    }

    @Test
    fun showWithNoCachedAdLoadsOneAndClosedEarlyIsDismissed() {
        // This preload comes before init and fails, so show finds nothing cached and loads the ad
        // itself.
        send("preload", "placementId" to "980001")
        send("init", "appId" to "8100001")
        val shown = send("show")
        close(watched = false)
        assertEquals(listOf("dismissed"), shown)
    }

    @Test
    fun showFailsWithTheLoadError() {
        send("init", "appId" to "8100001")
        send("preload", "placementId" to "ads")
        assertEquals(listOf("failed:4002 invalid placement ads"), send("show"))
    }

    @Test
    fun interstitialPreloadsAndShows() {
        send("init", "appId" to "8100001")
        assertEquals(load(true), send("preloadInterstitial", "placementId" to "980002"))
        assertEquals(listOf(true), send("isInterstitialReady"))
        val shown = send("showInterstitial")
        // Only one ad may be on screen, whatever its kind, so the rewarded show is refused while
        // the interstitial is up.
        assertEquals(listOf("failed:showing"), send("show"))
        close(watched = false)
        assertEquals(listOf("shown"), shown)
        app.get().call("preloadInterstitial", mapOf("placementId" to "980002")) {}
        assertEquals(load(false, 4002, "4002 invalid placement ads"), send("preloadInterstitial", "placementId" to "ads"))
    }

    @Test
    fun leavingTheAppFailsWaitingCallsAndDetaches() {
        initAndPreload()
        val shown = send("show")
        app.destroy()
        idle()
        // destroy reaches cleanUpFlutterEngine, and the bridge's detach answers the waiting show.
        assertEquals(listOf("failed:detached"), shown)
        // After detach the channel has no handler, so the messenger itself answers notImplemented.
        assertEquals(listOf("notImplemented"), send("isReady"))
    }

    @Test
    fun sha1IsTheSigningCertificateFingerprint() {
        sign("abc".toByteArray())
        // The sha1 is the SHA-1 of the certificate's bytes in uppercase hex pairs joined by
        // colons; for "abc" that is A9:99:...:9D.
        assertEquals(load(true, sha1 = "A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D"), initAndPreload())
    }

    @Test
    fun anotherProcessGetsItsOwnWebViewDirectory() {
        // A process other than the main one gets its full process name as its WebView data
        // directory suffix, because Android won't let two processes share one WebView directory.
        ShadowApplication.setProcessName("com.norletix.release:ads")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("com.norletix.release:ads",
            ReflectionHelpers.callStaticMethod<String>(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"))
    }
}
