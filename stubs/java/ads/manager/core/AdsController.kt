// Stand-in for an ads manager library (ads.manager.core, not served here): there is no ad network, so loading
// ads only logs, when the set-up config's log mode asks for it.
package ads.manager.core

import android.app.Activity
import android.util.Log

object AdsController {
    internal var config: AdsConfig? = null

    @JvmStatic
    fun loadAds(activity: Activity) {
        if ((config?.logMode ?: 0) > 0) Log.d("AdsController", "no ads to load for ${activity.localClassName}")
    }
}
