/*
 * Hosts the main screen: it wires a bottom navigation bar to four navigation graphs through
 * NavigationHelper and keeps the returned controller so the Up action can delegate to it. On
 * creation it reads update flags from appStorage and may show a forced or an optional update
 * dialog, and on the first launch it seeds the ad counters. Each resume re-checks the
 * configuration once at least thirty minutes have passed since the stored last check, then
 * configures and loads ads. A companion field exposes the live instance; onCreate sets it and
 * onDestroy clears it.
 */
package com.melvonex.saver.view.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import com.melvonex.saver.R
import com.melvonex.saver.appStorage
import com.melvonex.saver.utils.NavigationHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import ads.manager.core.AdsConfig
import ads.manager.core.AdsController
import java.util.Date

class MainActivity : BaseActivity() {
    /**
     * Null until setupBottomNavigation runs; until then onSupportNavigateUp returns false.
     */
    private var navControllerLiveData: LiveData<NavController>? = null

    private fun setupBottomNavigation() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)
        // These graph IDs go to NavigationHelper together with the host container ID and the
        // launch intent.
        val navGraphIds = listOf(R.navigation.nav_main, R.navigation.nav_search, R.navigation.nav_history, R.navigation.nav_story)

        // Setup the bottom navigation view with a list of navigation graphs
        navControllerLiveData =
            NavigationHelper.setupWithNavController(bottomNavigationView, navGraphIds, supportFragmentManager, R.id.nav_host_container, intent)

    }


    override fun onSupportNavigateUp(): Boolean {
        // Returns false when the LiveData or its current controller is null.
        return navControllerLiveData?.value?.navigateUp() ?: false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Runs only on a fresh start, because after recreation onRestoreInstanceState does the
        // setup instead, so it never happens twice.
        if (savedInstanceState == null) {
            setupBottomNavigation()
        }
        currentActivity = this


        // Type 1 forces an update and type 2 offers one; 0, the default, or any other value shows
        // no dialog.
        val type = appStorage.getInt("UPDATE_AVAILABLE_TYPE", 0)
        val version = appStorage.getInt("UPDATE_AVAILABLE_VERSION", 0)

        // This dialog has no second button and finishes the activity after opening the link stored
        // under last_link. If that throws, it opens the store page for this package instead.
        if (type == 1) {
            val updateMessage = getString(R.string.force_update_message)
            showDialog(updateMessage, "بروزرسانی", {
                appStorage.remove("UPDATE_AVAILABLE_TYPE")
                val appPackageName = packageName // getPackageName() from Context or Activity object
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appStorage.getString(
                        "last_link", null))))
                } catch (e: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
                it.dismiss()
                finish()
            }, null, null, )
        } else if (type == 2 && appStorage.getInt("UPDATE_WARNED", 0) != version) {
            appStorage.storeInt("UPDATE_WARNED", version ?: 0)
            appStorage.remove("UPDATE_AVAILABLE_TYPE")
            val updateMessage = getString(R.string.update_message)
            showDialog(updateMessage, "UPDATE", {
                val appPackageName = packageName // getPackageName() from Context or Activity object
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
                it.dismiss()
                finish()
            }, "NOT NOW", {
                appStorage.remove("UPDATE_AVAILABLE_TYPE")
                it.dismiss()
            })
        }


        // The three ad counters are seeded only once, guarded by isFirstAds.
        if(!appStorage.getBoolean("isFirstAds",false)){
            appStorage.storeInt("cShowAutoServer",2)
            appStorage.storeInt("cShowShareServer",5)
            appStorage.storeInt("cShowPostServer",5)
            appStorage.storeBoolean("isFirstAds",true)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check keeps an older instance being destroyed from clearing a newer one
        // that has already registered itself.
        if (currentActivity === this) currentActivity = null
        forceLoginDialog?.dismiss()
        updateDialog?.dismiss()
    }



    companion object {
        private var currentActivity: Activity? = null
        fun getActivity(): Activity? {
            return currentActivity
        }
    }

    override fun onPause() {
        super.onPause()
        forceLoginDialog?.dismiss()
        updateDialog?.dismiss()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Rebuilds navigation after recreation, since onCreate skipped it when saved state
        // existed.
        setupBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        val millis = Date().time
        val lastCheck = appStorage.getLong("lastcheck", 0L)!!

        val diff = millis - lastCheck
        // Integer division gives whole minutes, so 1,799,999 ms becomes 29 and no check runs. A
        // missing lastcheck defaults to 0, so the first resume always checks.
        val minutes = diff / (1000 * 60)

        if (minutes >= 30) {
            checkConfig(true)
        }

        // The ad configuration is rebuilt on every resume before loadAds runs.
        val adsConfig = AdsConfig(applicationContext)
        adsConfig.setLogMode(0)
        adsConfig.setBannerClickLimit(3)
        adsConfig.setInterstitialClickLimit(3)
        adsConfig.setTestInterstitial(true)
        adsConfig.setTestBanner(true)
        adsConfig.setTestRewarded(true)
        adsConfig.setup()

        AdsController.loadAds(this)
    }

}
