// Stand-in for the Adivery ad SDK (com.adivery.sdk, not served here): no ad network; a prepared interstitial
// placement counts as loaded, and showing it reports shown and closed to the global listeners.
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object Adivery {

    private val listeners = mutableListOf<AdiveryListener>()
    private val loaded = mutableSetOf<String>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loggingEnabled = false

    @JvmStatic
    fun configure(context: Context, appId: String) {
        log("configured $appId")
    }

    @JvmStatic
    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    /** Loads asynchronously, as the SDK does: listeners added right after still hear of the load. */
    @JvmStatic
    fun prepareInterstitialAd(context: Context, placementId: String) {
        mainHandler.post {
            loaded.add(placementId)
            log("loaded $placementId")
            listeners.toList().forEach { it.onInterstitialAdLoaded(placementId) }
        }
    }

    @JvmStatic
    fun addGlobalListener(listener: AdiveryListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun isLoaded(placementId: String): Boolean = placementId in loaded

    @JvmStatic
    fun showAd(placementId: String) {
        // The Adivery SDK shows a full-screen ad and reports it closed only when the user
        // dismisses it. This stub shows nothing and reports shown and then closed at once.
        if (placementId !in loaded) return
        log("shown $placementId")
        listeners.toList().forEach { it.onInterstitialAdShown(placementId) }
        listeners.toList().forEach { it.onInterstitialAdClosed(placementId) }
    }

    private fun log(message: String) {
        if (loggingEnabled) Log.d("Adivery", message)
    }
}
