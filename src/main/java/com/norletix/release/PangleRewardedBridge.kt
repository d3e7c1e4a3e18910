/*
 * Connects a Flutter MethodChannel to the Pangle SDK for rewarded and interstitial ads. Dart calls
 * init, then preload or preloadInterstitial, then show or showInterstitial. Each call's Result is
 * parked in a pending field and answered once, from an SDK callback posted to the main looper,
 * from a timeout, or from detach. Per-kind load counters discard callbacks from superseded loads,
 * and one shared showing flag keeps a second ad off screen. Load replies are maps of ok, code,
 * message and the signing-certificate SHA-1; show replies are status strings.
 */
package com.norletix.release

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.MessageDigest

/** 穿山甲(Pangle)激励广告与插屏广告桥接层，通过专属 MethodChannel 与 Dart 侧通信。
 */
class PangleRewardedBridge : MethodChannel.MethodCallHandler {

    /**
     * Set by attach and cleared by detach; the Activity is needed to init the SDK, show an ad and
     * compute the signature hash.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    /**
     * Each holds the Result still owed for that call kind; the reply helpers null it after
     * answering so a Result is answered at most once through them.
     */
    private var pendingInit: MethodChannel.Result? = null
    private var pendingLoad: MethodChannel.Result? = null
    private var pendingShow: MethodChannel.Result? = null
    private var pendingInterstitialLoad: MethodChannel.Result? = null
    private var pendingInterstitialShow: MethodChannel.Result? = null

    /**
     * Ads loaded and not yet shown; present and presentInterstitial clear them before showing, and
     * a change of placement clears them, so a cached ad is shown at most once.
     */
    private var rewardedAd: PAGRewardedAd? = null
    private var interstitialAd: PAGInterstitialAd? = null
    /**
     * True from the start of a load until its callback, its timeout or a synchronous throw.
     */
    private var loading = false
    private var loadingInterstitial = false
    /**
     * The placement of the load in flight, and a count of loads started: a callback from an older
     * load than the latest is ignored.
     */
    private var loadingPlacement = ""
    private var loadingInterstitialPlacement = ""
    private var loadCount = 0
    private var interstitialLoadCount = 0
    /**
     * Shared by both ad kinds, so while either is on screen both ready checks report false and
     * both show calls answer "failed:showing".
     */
    private var showing = false
    /**
     * Reset by each present, set by the reward callback and read on dismissal to choose between
     * "earned" and "dismissed".
     */
    private var earned = false
    /**
     * True while an init is in flight, so a repeated init call waits on that same outcome instead
     * of calling PAGSdk.init again.
     */
    private var initRequested = false
    private var placementId: String = ""
    private var interstitialPlacementId: String = ""

    /**
     * Timeouts and SDK callbacks are posted here so the state fields change on the main thread,
     * where Flutter delivers channel calls.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The timeout fires on the main thread. A load callback arriving later still caches the ad
     * unless a newer load has started, but its replies go to a null pending result and are dropped.
     */
    private val loadTimeout = Runnable {
        loading = false
        Log.e(TAG, "load timeout")
        failLoad("timeout")
    }
    /**
     * Clears initRequested so a later init call can retry; a success or fail callback arriving
     * afterwards answers whatever pendingInit then holds, or nothing if it is null.
     */
    private val initTimeout = Runnable {
        initRequested = false
        Log.e(TAG, "init timeout")
        reply(pendingInit, false)
        pendingInit = null
    }
    /**
     * Same contract as loadTimeout, with its own counter and flag, so a rewarded timeout never
     * cancels an interstitial load.
     */
    private val interstitialLoadTimeout = Runnable {
        loadingInterstitial = false
        Log.e(TAG, "interstitial load timeout")
        failInterstitialLoad("timeout")
    }

    /** 绑定 Activity 并注册 MethodChannel */
    fun attach(activity: Activity, engine: FlutterEngine) {
        this.activity = activity
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler(this@PangleRewardedBridge)
        }
    }

    /**
     * Every pending Result gets a failure value so no Dart future stays open; cached ads and the
     * loading and showing flags are kept. A waiting show gets "failed:detached" through failLoad,
     * and the later failShow then finds nothing pending.
     */
    fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        activity = null
        reply(pendingInit, false); pendingInit = null
        failLoad("detached")
        failShow("failed:detached")
        failInterstitialLoad("detached")
        failInterstitialShow("failed:detached")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                // Missing arguments fall back to an empty appId and debug off.
                initSdk(call.argument<String>("appId") ?: "", call.argument<Boolean>("debug") ?: false, result)
            }
            "preload" -> {
                val pid = call.argument<String>("placementId") ?: ""
                // A new non-empty placement drops the cached ad so isReady never reports an ad
                // from the old one. Example: "A" is cached and preload("B") arrives; the ad is
                // dropped and, because loadingPlacement "A" differs from "B", a fresh load starts
                // while A's callback is ignored. An empty argument keeps the current placement.
                if (pid.isNotEmpty() && pid != placementId) {
                    rewardedAd = null
                    placementId = pid
                } else if (pid.isNotEmpty()) {
                    placementId = pid
                }
                preload(result)
            }
            "isReady" -> result.success(rewardedAd != null && !showing)
            "show" -> show(result)
            "preloadInterstitial" -> {
                val pid = call.argument<String>("placementId") ?: ""
                // Same placement-switch rule as the rewarded branch, applied to the interstitial
                // fields.
                if (pid.isNotEmpty() && pid != interstitialPlacementId) {
                    interstitialAd = null
                    interstitialPlacementId = pid
                } else if (pid.isNotEmpty()) {
                    interstitialPlacementId = pid
                }
                preloadInterstitial(result)
            }
            "isInterstitialReady" -> result.success(interstitialAd != null && !showing)
            "showInterstitial" -> showInterstitial(result)
            else -> result.notImplemented()
        }
    }

    private fun initSdk(appId: String, debug: Boolean, result: MethodChannel.Result) {
        try {
            // Looks the mediation adapter up by name and calls its static setPAConsent(int) with
            // 1; when the class or method is absent, the Throwable is only logged and init carries
            // on.
            val adapterClass = Class.forName("com.google.ads.mediation.pangle.PangleMediationAdapter")
            adapterClass.getMethod("setPAConsent", Int::class.javaPrimitiveType)
                .invoke(null, 1)
        } catch (t: Throwable) {
            Log.w(TAG, "setPAConsent skipped: ${t.message}")
        }
        // Answers true at once, with no timeout armed, when the SDK reports an earlier successful
        // init.
        if (PAGSdk.isInitSuccess()) {
            Log.i(TAG, "already inited, reuse PAGSdk sha1=${apkSha1()}")
            result.success(true)
            return
        }
        // The running init's outcome is delivered to this newest Result.
        if (initRequested) {
            pendingInit = result
            return
        }
        initRequested = true
        pendingInit = result
        // Without an Activity there is no Application to pass to the SDK, so the request is undone
        // and answered false.
        val a = activity ?: run {
            initRequested = false
            reply(result, false)
            pendingInit = null
            return
        }
        val config = PAGConfig.Builder()
            .appId(appId)
            .debugLog(debug)
            .setPAConsent(1)
            .build()
        // Armed before init starts, so a callback that never comes still produces a false reply
        // after INIT_TIMEOUT_MS.
        main.postDelayed(initTimeout, INIT_TIMEOUT_MS)
        PAGSdk.init(a.application, config,
            object : PAGSdk.PAGInitCallback {
                override fun success() {
                    main.post {
                        main.removeCallbacks(initTimeout)
                        initRequested = false
                        Log.i(TAG, "init success appId=$appId sha1=${apkSha1()}")
                        reply(pendingInit, true); pendingInit = null
                    }
                }
                override fun fail(code: Int, msg: String?) {
                    main.post {
                        main.removeCallbacks(initTimeout)
                        initRequested = false
                        Log.e(TAG, "init fail $code $msg")
                        reply(pendingInit, false); pendingInit = null
                    }
                }
            }
        )
    }

    /**
     * Checks run in order: a cached ad gives ok at once, then an empty placement, then an
     * uninitialised SDK, and a load already running for this placement is joined by taking over
     * pendingLoad. Otherwise a new load starts.
     */
    private fun preload(result: MethodChannel.Result) {
        if (rewardedAd != null) { result.success(loadResult(true)); return }
        if (placementId.isEmpty()) { result.success(loadResult(false, message = "empty placement")); return }
        if (!PAGSdk.isInitSuccess()) { result.success(loadResult(false, message = "sdk not inited")); return }
        if (loading && loadingPlacement == placementId) { pendingLoad = result; return }
        pendingLoad = result
        loadAd()
    }

    /**
     * Also reached from show without preload's checks, which is why the empty-placement guard
     * repeats here; the SDK init state is not checked on that path.
     */
    private fun loadAd() {
        if (placementId.isEmpty()) { failLoad("empty placement"); return }
        loading = true; loadingPlacement = placementId
        // Example: load 1 is running, and a new placement starts load 2, so loadCount becomes 2.
        // When load 1's callback arrives, it sees 1 ≠ 2 and returns without touching any state.
        val count = ++loadCount
        Log.i(TAG, "load placement=$placementId")
        // Removing first leaves a single timeout armed, always for the newest load.
        main.removeCallbacks(loadTimeout)
        main.postDelayed(loadTimeout, LOAD_TIMEOUT_MS)
        val cb = object : PAGRewardedAdLoadCallback() {
            override fun onError(err: PAGErrorModel) {
                main.post {
                    if (count != loadCount) return@post
                    main.removeCallbacks(loadTimeout)
                    loading = false; rewardedAd = null
                    Log.e(TAG, "load error ${err.errorCode} ${err.errorMessage} sha1=${apkSha1()}")
                    failLoad("${err.errorCode} ${err.errorMessage}", err.errorCode)
                }
            }
            override fun onAdLoaded(ad: PAGRewardedAd) {
                main.post {
                    if (count != loadCount) return@post
                    main.removeCallbacks(loadTimeout)
                    loading = false; rewardedAd = ad
                    Log.i(TAG, "loaded")
                    replyLoad(loadResult(true)); pendingLoad = null
                    // A show that arrived while this load ran is presented now, consuming the ad
                    // just cached.
                    if (pendingShow != null) present()
                }
            }
        }
        try {
            PAGRewardedAd.loadAd(placementId, PAGRewardedRequest(), cb)
        } catch (t: Throwable) {
            // A synchronous throw gets the same cleanup as an error callback: the timeout is
            // removed, the flag cleared, and both the load and any waiting show are failed.
            main.removeCallbacks(loadTimeout)
            loading = false
            Log.e(TAG, "load threw", t)
            failLoad(t.message ?: "load threw")
        }
    }

    /**
     * The Result is stored first so present or a later load callback can answer it. A cached ad is
     * shown now; a running load is awaited; otherwise a new load starts.
     */
    private fun show(result: MethodChannel.Result) {
        if (showing) { result.success("failed:showing"); return }
        pendingShow = result
        if (rewardedAd != null) { present(); return }
        if (loading) return
        loadAd()
    }

    private fun present() {
        val a = activity
        val ad = rewardedAd
        // Returns without effect when no show is waiting, e.g. the pending show was already failed
        // before the load completed.
        pendingShow ?: return
        if (a == null || a.isFinishing || ad == null) { failShow("failed:no-activity"); return }
        rewardedAd = null
        showing = true
        earned = false
        ad.setAdInteractionListener(object : PAGRewardedAdInteractionListener {
            override fun onAdShowed() {}
            override fun onAdClicked() {}
            // Not posted to main; the flag is only read later in the posted dismiss handler.
            override fun onUserEarnedReward(item: PAGRewardItem) { earned = true }
            // Answers "dismissed" and clears showing; the later onAdDismissed then finds
            // pendingShow null and sends nothing.
            override fun onUserEarnedRewardFail(code: Int, message: String) {
                main.post {
                    showing = false
                    succeedShow("dismissed")
                }
            }
            override fun onAdDismissed() {
                main.post {
                    showing = false
                    if (earned) succeedShow("earned") else succeedShow("dismissed")
                }
            }
        })
        try {
            ad.show(a)
        } catch (t: Throwable) {
            showing = false
            Log.e(TAG, "show threw", t)
            failShow("failed:${t.message}")
        }
    }

    /**
     * Same check order as preload, against the interstitial fields.
     */
    private fun preloadInterstitial(result: MethodChannel.Result) {
        if (interstitialAd != null) { result.success(loadResult(true)); return }
        if (interstitialPlacementId.isEmpty()) { result.success(loadResult(false, message = "empty placement")); return }
        if (!PAGSdk.isInitSuccess()) { result.success(loadResult(false, message = "sdk not inited")); return }
        if (loadingInterstitial && loadingInterstitialPlacement == interstitialPlacementId) { pendingInterstitialLoad = result; return }
        pendingInterstitialLoad = result
        loadInterstitial()
    }

    private fun loadInterstitial() {
        if (interstitialPlacementId.isEmpty()) { failInterstitialLoad("empty placement"); return }
        loadingInterstitial = true; loadingInterstitialPlacement = interstitialPlacementId
        // Its own counter, so rewarded and interstitial loads never make each other's callbacks
        // look stale.
        val count = ++interstitialLoadCount
        Log.i(TAG, "load interstitial placement=$interstitialPlacementId")
        main.removeCallbacks(interstitialLoadTimeout)
        main.postDelayed(interstitialLoadTimeout, LOAD_TIMEOUT_MS)
        val cb = object : PAGInterstitialAdLoadCallback() {
            override fun onError(err: PAGErrorModel) {
                main.post {
                    if (count != interstitialLoadCount) return@post
                    main.removeCallbacks(interstitialLoadTimeout)
                    loadingInterstitial = false; interstitialAd = null
                    Log.e(TAG, "interstitial load error ${err.errorCode} ${err.errorMessage} sha1=${apkSha1()}")
                    failInterstitialLoad("${err.errorCode} ${err.errorMessage}", err.errorCode)
                }
            }
            override fun onAdLoaded(ad: PAGInterstitialAd) {
                main.post {
                    if (count != interstitialLoadCount) return@post
                    main.removeCallbacks(interstitialLoadTimeout)
                    loadingInterstitial = false; interstitialAd = ad
                    Log.i(TAG, "interstitial loaded")
                    replyInterstitialLoad(loadResult(true)); pendingInterstitialLoad = null
                    // A showInterstitial that was waiting on this load is presented now.
                    if (pendingInterstitialShow != null) presentInterstitial()
                }
            }
        }
        try {
            PAGInterstitialAd.loadAd(interstitialPlacementId, PAGInterstitialRequest(), cb)
        } catch (t: Throwable) {
            main.removeCallbacks(interstitialLoadTimeout)
            loadingInterstitial = false
            Log.e(TAG, "interstitial load threw", t)
            failInterstitialLoad(t.message ?: "load threw")
        }
    }

    /**
     * Blocked by the shared showing flag, so a rewarded ad on screen also refuses interstitials.
     */
    private fun showInterstitial(result: MethodChannel.Result) {
        if (showing) { result.success("failed:showing"); return }
        pendingInterstitialShow = result
        if (interstitialAd != null) { presentInterstitial(); return }
        if (loadingInterstitial) return
        loadInterstitial()
    }

    private fun presentInterstitial() {
        val a = activity
        val ad = interstitialAd
        // Returns when no interstitial show is waiting, e.g. it was already failed before the load
        // finished.
        pendingInterstitialShow ?: return
        if (a == null || a.isFinishing || ad == null) { failInterstitialShow("failed:no-activity"); return }
        interstitialAd = null
        showing = true
        ad.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
            override fun onAdShowed() {}
            override fun onAdClicked() {}
            // Interstitials carry no reward, so every dismissal answers "shown".
            override fun onAdDismissed() {
                main.post {
                    showing = false
                    succeedInterstitialShow("shown")
                }
            }
        })
        try {
            ad.show(a)
        } catch (t: Throwable) {
            showing = false
            Log.e(TAG, "interstitial show threw", t)
            failInterstitialShow("failed:${t.message}")
        }
    }

    /**
     * Failing a load also fails a show waiting on it. Example: after a timeout, the load gets
     * {ok=false, code=0, message="timeout"} and the show gets "failed:timeout".
     */
    private fun failLoad(reason: String, code: Int = 0) {
        replyLoad(loadResult(false, code, reason)); pendingLoad = null
        if (pendingShow != null) failShow("failed:$reason")
    }

    /**
     * The signature hash rides on every load reply, as an empty string when there is no Activity
     * or the lookup fails.
     */
    private fun loadResult(ok: Boolean, code: Int = 0, message: String = ""): HashMap<String, Any> = hashMapOf(
        "ok" to ok,
        "code" to code,
        "message" to message,
        "sha1" to apkSha1()
    )

    /**
     * Same as failLoad, for the interstitial pair of pending results.
     */
    private fun failInterstitialLoad(reason: String, code: Int = 0) {
        replyInterstitialLoad(loadResult(false, code, reason)); pendingInterstitialLoad = null
        if (pendingInterstitialShow != null) failInterstitialShow("failed:$reason")
    }

    /**
     * Any Throwable from replying is swallowed so it cannot escape into an SDK callback, a timeout
     * Runnable or detach.
     */
    private fun replyLoad(payload: HashMap<String, Any>) { try { pendingLoad?.success(payload) } catch (_: Throwable) {} }
    private fun replyInterstitialLoad(payload: HashMap<String, Any>) { try { pendingInterstitialLoad?.success(payload) } catch (_: Throwable) {} }

    /**
     * The succeed and fail helpers behave the same; they differ only in the name used at each call
     * site.
     */
    private fun succeedShow(value: String) { replyString(pendingShow, value); pendingShow = null }
    private fun failShow(value: String) { replyString(pendingShow, value); pendingShow = null }
    private fun succeedInterstitialShow(value: String) { replyString(pendingInterstitialShow, value); pendingInterstitialShow = null }
    private fun failInterstitialShow(value: String) { replyString(pendingInterstitialShow, value); pendingInterstitialShow = null }

    private fun reply(result: MethodChannel.Result?, value: Boolean) { try { result?.success(value) } catch (_: Throwable) {} }
    private fun replyString(result: MethodChannel.Result?, value: String) { try { result?.success(value) } catch (_: Throwable) {} }

    /**
     * On API 28 and later it reads signingInfo.apkContentsSigners, before that the signatures
     * array, and hashes only the first certificate. Bytes 0x0A and 0xFF format as "0A:FF"; a
     * missing certificate or any exception gives "".
     */
    private fun apkSha1(): String {
        val a = activity ?: return ""
        return try {
            val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                a.packageManager.getPackageInfo(a.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                a.packageManager.getPackageInfo(a.packageName, android.content.pm.PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()?.toByteArray()
            } ?: return ""
            val digest = MessageDigest.getInstance("SHA1").digest(bytes)
            digest.joinToString(":") { "%02X".format(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "apkSha1 failed: ${t.message}")
            ""
        }
    }

    /**
     * CHANNEL must equal the channel name used on the Dart side; both timeouts are 20 seconds.
     */
    companion object {
        const val CHANNEL = "com.norletix.release/pangle_rewarded"
        private const val TAG = "PangleRewarded"
        private const val LOAD_TIMEOUT_MS = 20_000L
        private const val INIT_TIMEOUT_MS = 20_000L

        /**
         * On API 28 and later, WebView refuses to share one data directory across processes, so a
         * process whose name differs from the package name gets its own directory suffix. This
         * must run before any WebView is created in that process; a failure from a late call is
         * ignored.
         */
        fun prepareWebView(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val process = Application.getProcessName()
                if (process != activity.packageName) {
                    try {
                        WebView.setDataDirectorySuffix(process)
                    } catch (_: Throwable) {}
                }
            }
        }
    }
}
