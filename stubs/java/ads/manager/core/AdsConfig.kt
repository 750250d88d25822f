// Stand-in for an ads manager library (ads.manager.core, not served here): keeps the log mode MainActivity
// gives it (the other settings have no ads to act on); setup() makes it the one AdsController uses.
package ads.manager.core

import android.content.Context

class AdsConfig(private val context: Context) {
    internal var logMode = 0

    fun setLogMode(mode: Int) { logMode = mode }

    fun setBannerClickLimit(limit: Int) {}

    fun setInterstitialClickLimit(limit: Int) {}

    fun setTestInterstitial(test: Boolean) {}

    fun setTestBanner(test: Boolean) {}

    fun setTestRewarded(test: Boolean) {}

    fun setup() {
        AdsController.config = this
    }
}
