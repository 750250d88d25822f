/*
 * Application subclass that builds the app-wide services at startup and tracks whether the process
 * is in the foreground. onCreate fills the top-level appStorage and db properties that AppLocator
 * returns, so nothing may read them before it runs. It also starts the download manager, messaging
 * topic and ad SDK, and prepares three interstitial placements. The ON_START and ON_STOP observers
 * set the flag that getCurrentState returns through IAppLifecycle. INSTANCE is assigned in the
 * constructor, so it exists before onCreate, but the services do not.
 */
package com.melvonex.saver

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.adivery.sdk.Adivery
import com.melvonex.saver.database.FollowerStatisticsDatabase
import com.melvonex.saver.database.storage.AppStorageImpl
import com.melvonex.saver.utils.FetchDownloadManager
import com.melvonex.saver.utils.Launcher
import com.google.firebase.messaging.FirebaseMessaging
import com.pritador.instalib.IAppLifecycle
import com.pritador.instalib.InstalibSDK
import java.util.UUID

class App : MultiDexApplication(), LifecycleObserver, IAppLifecycle {

    private var foreground = false

    init {
        INSTANCE = this
    }

    companion object {

        lateinit var INSTANCE: App
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun getCurrentState(): Boolean = foreground

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    override fun onAppBackgrounded() {
        Log.d("InsightsAPP", "App in background")
        foreground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    override fun onAppForegrounded() {
        Log.d("InsightsAPP", "App in foreground")
        foreground = true
    }

    override fun onCreate() {
        super.onCreate()
        appStorage = AppStorageImpl(this)
        db = FollowerStatisticsDatabase.getInstance(this)
        INSTANCE = this

        val deviceId = appStorage.getString("DeviceId", "")
        // The id is written only when none is stored yet, so it stays the same on later launches.
        if (deviceId.isNullOrEmpty()) {
            appStorage.storeString("DeviceId", UUID.randomUUID().toString())
        }

        val licenseKey = getString(R.string.insta_sdk_license_key)
        InstalibSDK.initSDK(INSTANCE, licenseKey) { }

        Launcher.start()
        // Every download goes through this one manager; screens that share hand it their callback.
        FetchDownloadManager.shared.init(this, contentResolver) { }

        // Before this observer is added, no lifecycle events arrive and getCurrentState reports
        // false.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        FirebaseMessaging.getInstance().subscribeToTopic("all")

        Adivery.configure(this, "YOUR_ADIVERY_APP_ID")
        Adivery.setLoggingEnabled(true)

        Adivery.prepareInterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID_1")
        Adivery.prepareInterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID_2")
        Adivery.prepareInterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID_3")
        // This listener finishes the main activity after the second placement closes or is
        // clicked.
        Adivery.addGlobalListener(InterstitialListener())
    }
}
