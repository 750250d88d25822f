/*
 * Ad listener that finishes the main activity when the second interstitial placement is closed or
 * clicked; the other callbacks do nothing.
 */
package com.melvonex.saver

import com.adivery.sdk.AdiveryListener
import com.melvonex.saver.view.activities.MainActivity

class InterstitialListener : AdiveryListener() {
    override fun onInterstitialAdLoaded(placementId: String) {

    }

    override fun onInterstitialAdShown(placementId: String) {

    }

    override fun onInterstitialAdClosed(placementId: String) {
        if (placementId == "YOUR_INTERSTITIAL_PLACEMENT_ID_2") {
            // A null activity means nothing is finished.
            MainActivity.getActivity()?.finish()
        }
    }

    override fun onInterstitialAdClicked(placementId: String) {
        if (placementId == "YOUR_INTERSTITIAL_PLACEMENT_ID_2") {
            MainActivity.getActivity()?.finish()
        }
    }
}
