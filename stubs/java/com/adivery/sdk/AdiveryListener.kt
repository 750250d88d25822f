// Stand-in for the Adivery ad SDK's listener (com.adivery.sdk, not served here): the interstitial events the
// app overrides.
package com.adivery.sdk

abstract class AdiveryListener {
    open fun onInterstitialAdLoaded(placementId: String) {}

    open fun onInterstitialAdShown(placementId: String) {}

    open fun onInterstitialAdClosed(placementId: String) {}

    open fun onInterstitialAdClicked(placementId: String) {}
}
