// Stands in for Fetch2 (com.tonyodev.fetch2), which is not served: the configuration and what it
// takes, with only the members this app calls.
package com.tonyodev.fetch2

import android.content.Context
import okhttp3.OkHttpClient

class FetchConfiguration private constructor(
    internal val context: Context,
    internal val autoRetryMaxAttempts: Int,
    internal val downloadConcurrentLimit: Int,
    internal val httpDownloader: OkHttpDownloader,
    internal val namespace: String
) {

    class Builder(context: Context) {
        private val context = context.applicationContext
        private var autoRetryMaxAttempts = 0
        private var downloadConcurrentLimit = 1
        private var httpDownloader = OkHttpDownloader(OkHttpClient())
        private var namespace = "fetch2"

        /** How often a download that failed on the network is tried again. */
        fun setAutoRetryMaxAttempts(autoRetryMaxAttempts: Int) =
            apply { this.autoRetryMaxAttempts = autoRetryMaxAttempts }

        /** How many files are fetched at once. */
        fun setDownloadConcurrentLimit(downloadConcurrentLimit: Int) =
            apply { this.downloadConcurrentLimit = downloadConcurrentLimit }

        /** ALL is the only type: the stand-in downloads on any network. */
        fun setGlobalNetworkType(networkType: NetworkType) = this

        fun setHttpDownloader(httpDownloader: OkHttpDownloader) = apply { this.httpDownloader = httpDownloader }

        /** Names the requests database: `<namespace>.db`. */
        fun setNamespace(namespace: String) = apply { this.namespace = namespace }

        /** The stand-in posts no notifications. */
        fun setNotificationManager(notificationManager: DefaultFetchNotificationManager) = this

        fun build() = FetchConfiguration(context, autoRetryMaxAttempts, downloadConcurrentLimit, httpDownloader, namespace)
    }
}

/**
 * Fetch2 also has network types such as WIFI_ONLY, but this stub has only ALL.
 */
enum class NetworkType {
    ALL
}

/** Fetches over the given OkHttp client. */
class OkHttpDownloader(internal val client: OkHttpClient)

/** Would show the downloads as notifications; the stand-in shows none. */
abstract class DefaultFetchNotificationManager(context: Context) {
    abstract fun getFetchInstanceForNamespace(namespace: String): Fetch
}
