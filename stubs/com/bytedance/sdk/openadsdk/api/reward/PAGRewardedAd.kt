// Stand-in for the Pangle ad SDK's rewarded ads (an ad service, not rebuilt here): a load answers
// at once, and a shown ad stays on screen until PAGSdk.closeAd.
package com.bytedance.sdk.openadsdk.api.reward

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel

class PAGRewardedRequest

class PAGRewardItem

abstract class PAGRewardedAdLoadCallback {
    abstract fun onError(err: PAGErrorModel)
    abstract fun onAdLoaded(ad: PAGRewardedAd)
}

interface PAGRewardedAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onUserEarnedReward(item: PAGRewardItem)
    fun onUserEarnedRewardFail(code: Int, message: String)
    fun onAdDismissed()
}

class PAGRewardedAd private constructor() {
    private var listener: PAGRewardedAdInteractionListener? = null

    fun setAdInteractionListener(listener: PAGRewardedAdInteractionListener) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        val shown = listener
        // The reward follows only closeAd's watched flag, and onUserEarnedRewardFail never fires;
        // the real SDK decides the reward itself and reports refusals there.
        PAGSdk.onScreen = { watched ->
            if (watched) shown?.onUserEarnedReward(PAGRewardItem())
            shown?.onAdDismissed()
        }
        shown?.onAdShowed()
    }

    companion object {
        fun loadAd(placementId: String, request: PAGRewardedRequest, callback: PAGRewardedAdLoadCallback) {
            PAGSdk.loadError(placementId)?.let { callback.onError(it) } ?: callback.onAdLoaded(PAGRewardedAd())
        }
    }
}
