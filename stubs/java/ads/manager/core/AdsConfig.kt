// Stand-in for an ads manager library (ads.manager.core, not served here): keeps the ad settings MainActivity
// gives it; setup() makes them the ones AdsController uses.
package ads.manager.core

import android.content.Context

class AdsConfig(private val context: Context) {
    internal var logMode = 0
    private var bannerClickLimit = 0
    private var interstitialClickLimit = 0
    private var testInterstitial = false
    private var testBanner = false
    private var testRewarded = false

    fun setLogMode(mode: Int) { logMode = mode }

    fun setBannerClickLimit(limit: Int) { bannerClickLimit = limit }

    fun setInterstitialClickLimit(limit: Int) { interstitialClickLimit = limit }

    fun setTestInterstitial(test: Boolean) { testInterstitial = test }

    fun setTestBanner(test: Boolean) { testBanner = test }

    fun setTestRewarded(test: Boolean) { testRewarded = test }

    fun setup() {
        AdsController.config = this
    }
}
