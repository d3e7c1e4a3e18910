// Stand-in for the Pangle ad SDK's load error (an ad service, not rebuilt here).
package com.bytedance.sdk.openadsdk.api.model

class PAGErrorModel(val errorCode: Int, val errorMessage: String)
