// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members MainActivity calls.
package com.google.android.gms.ads

import android.content.Context

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

object MobileAds {
    /**
     * Calls the listener at once; the real SDK calls back after initialization completes.
     */
    fun initialize(context: Context, listener: () -> Unit) = listener()
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(ids: List<String>) = this
        fun build() = RequestConfiguration()
    }
}
