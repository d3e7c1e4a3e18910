// Stand-in for the Pangle ad SDK's interstitial ads (an ad service, not rebuilt here): a load
// answers at once, and a shown ad stays on screen until PAGSdk.closeAd.
package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel

class PAGInterstitialRequest

abstract class PAGInterstitialAdLoadCallback {
    abstract fun onError(err: PAGErrorModel)
    abstract fun onAdLoaded(ad: PAGInterstitialAd)
}

interface PAGInterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGInterstitialAd private constructor() {
    private var listener: PAGInterstitialAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGInterstitialAdInteractionListener) {
        this.listener = listener
    }

    /**
     * Nothing is displayed and the activity is ignored: onAdShowed fires at once and onAdClicked
     * never does, whereas the real ad opens full screen.
     */
    fun show(activity: Activity) {
        val shown = listener
        PAGSdk.onScreen = { shown?.onAdDismissed() }
        shown?.onAdShowed()
    }

    companion object {
        fun loadAd(placementId: String, request: PAGInterstitialRequest, callback: PAGInterstitialAdLoadCallback) {
            PAGSdk.loadError(placementId)?.let { callback.onError(it) } ?: callback.onAdLoaded(PAGInterstitialAd())
        }
    }
}
