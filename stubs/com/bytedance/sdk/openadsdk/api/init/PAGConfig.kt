// Stand-in for the Pangle ad SDK's init settings (an ad service, not rebuilt here).
package com.bytedance.sdk.openadsdk.api.init

class PAGConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""

        fun appId(appId: String) = apply { this.appId = appId }
        /**
         * debugLog and setPAConsent ignore their arguments here; the real builder keeps both
         * settings in the config.
         */
        fun debugLog(debug: Boolean) = this
        fun setPAConsent(consent: Int) = this
        fun build() = PAGConfig(appId)
    }
}
