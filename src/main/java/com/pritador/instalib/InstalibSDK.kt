/*
 * Holds process-wide SDK state: refresh intervals, plus the database and repository that initSDK
 * creates. db and getRepository throw until initSDK has run. initSDK sets up the license, starts
 * validation in the background without waiting for it, and creates both objects. It then runs
 * repository setup on a background coroutine and reports to the callback on the main thread.
 */
package com.pritador.instalib

import android.app.Application
import android.util.Log
import androidx.annotation.Keep
import com.pritador.instalib.database.InstaLibDatabase
import com.pritador.instalib.repositories.StatisticsRepository
import com.pritador.instalib.security.license.LicenseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
class InstalibSDK {
    @Keep companion object{
        /**
         * Values are in minutes, e.g. 10*60 = 600 minutes (ten hours), while stories refresh every
         * 20.
         */
        var mediaRefreshIntervalAsMinute = 10*60
        var followerRefreshIntervalAsMinute = 3*60
        var storyRefreshIntervalAsMinute = 20
        var likedFeedRefreshIntervalAsMinute = 23*60
        var taggedFeedRefreshIntervalAsMinute = 23*60
        private lateinit var database: InstaLibDatabase
        private lateinit var repository: StatisticsRepository
        val db: InstaLibDatabase
            get() {

                if(this::database.isInitialized.not())
                    throw Exception("You should initSDK before.")
                return database
            }

        fun getRepository(): IRepository {
            if(this::repository.isInitialized.not())
                throw Exception("You should initSDK before.")

            return repository
        }

        /**
         * The callback only ever receives true. It runs on the main thread after
         * repository.initSdk returns, and it is not called if initSdk throws.
         */
        fun initSDK(application: Application, licenseKey: String, callback: (Boolean)->Unit) {
            LicenseManager.initialize(application, licenseKey)
            GlobalScope.launch {
                LicenseManager.validate(application, licenseKey)
            }

            Log.d("initSDK", "sdk is inited")
            // Both objects are assigned synchronously, so db and getRepository work as soon as
            // initSDK returns, before the callback fires.
            database = InstaLibDatabase.getInstance(application)
            repository = StatisticsRepository(application, database)

            GlobalScope.launch {
                repository.initSdk()

                withContext(Dispatchers.Main) {
                    callback.invoke(true)
                }
            }
        }}
}
