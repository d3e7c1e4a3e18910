// Stand-in for the Pangle ad SDK's entry point (an ad service, not rebuilt here): it answers at
// once, on the calling thread, and serves no real ads.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel

object PAGSdk {
    private var inited = false

    /** Closes the ad on screen, if any; [watched] says whether the viewer watched it to the end. */
    internal var onScreen: ((watched: Boolean) -> Unit)? = null

    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    /**
     * The context is never used, and only an empty appId fails; the real init sets the SDK up with
     * that context.
     */
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        if (config.appId.isEmpty()) return callback.fail(4000, "empty appId")
        inited = true
        callback.success()
    }

    fun isInitSuccess() = inited

    /** The viewer closes the ad on screen, watched to the end or not. */
    fun closeAd(watched: Boolean) {
        onScreen?.also { onScreen = null }?.invoke(watched)
    }

    /** Why a load of [placementId] fails, or null when it gets an ad. */
    internal fun loadError(placementId: String) = when {
        !inited -> PAGErrorModel(4001, "sdk not initialized")
        placementId.isEmpty() || !placementId.all(Char::isDigit) -> PAGErrorModel(4002, "invalid placement $placementId")
        else -> null
    }
}
