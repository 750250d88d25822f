/*
 * Keeps one process-wide licence flag. initialize fills it from shared preferences, and validate
 * refreshes it over the network. initialize is meant for startup. validate blocks on an HTTP
 * request, so on Android it must run off the main thread. validate writes its answer back, so the
 * next initialize starts from it.
 */
package com.pritador.instalib.security.license

import android.app.Application
import android.content.Context
import android.util.Log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the SDK's licence key with the licence server at the setting `instalib.licenseUrl` and
 * records the answer. A refusal, a failed request or no server setting all record "not valid".
 */
object LicenseManager {
    private const val PREFERENCES = "instalib_license"

    /**
     * Volatile, so a value written by validate on a worker thread is seen by readers on other
     * threads.
     */
    @Volatile
    var isValid: Boolean = false
        private set

    /**
     * Takes the last recorded answer until validate answers.
     */
    fun initialize(application: Application, key: String) {
        // Defaults to false when no answer has ever been stored.
        isValid = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("valid", false)
    }

    /**
     * Asks the licence server (blocking) and records whether it accepted the key.
     */
    fun validate(application: Application, key: String): Boolean {
        val valid = try {
            // Read from JVM system properties, not from Android resources.
            val url = System.getProperty("instalib.licenseUrl")
            if (url.isNullOrEmpty()) {
                false
            } else {
                val body = FormBody.Builder().add("key", key).add("package", application.packageName).build()
                OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                    response.isSuccessful && JSONObject(response.body?.string() ?: "{}").optBoolean("valid", false)
                }
            }
        } catch (e: Exception) {
            Log.d("LicenseManager", e.toString())
            false
        }
        isValid = valid
        // apply writes asynchronously. checkedAt records when the answer was received.
        application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean("valid", valid).putLong("checkedAt", System.currentTimeMillis()).apply()
        return valid
    }
}
