/*
 * Watches the clipboard while the service is started. onCreate registers a listener, and each
 * copied text containing "instagram" resets the retry count and media list, then starts an
 * embed-page fetch for that link. The fetch task works with the parsed post through currentPost
 * and mediaList. It reports back through showMessage, htmlToText and downloadPost; showMessage and
 * downloadPost post their work to the main thread. The static instance lets other screens ask
 * whether the service runs and stop it.
 */
package com.melvonex.saver.events

import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.core.text.HtmlCompat
import com.melvonex.saver.utils.FetchDownloadManager
import com.pritador.instalib.models.FeedNodeModel
import com.melvonex.saver.utils.postBaseUrl

/**
 * The auto-downloader: while it runs, every Instagram link copied to the clipboard is read from its
 * embed page (FetchCaptionedEmbed, MediaResponseCallback) and downloaded.
 */
class ClipBoardService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is non-null exactly while the service is
         * alive.
         */
        private var instance: ClipBoardService? = null

        fun isServiceRunning(): Boolean = instance != null

        fun stopService() {
            // Does nothing when the service is not running.
            instance?.stopSelf()
        }
    }

    /** The post parsed last; for a sidecar its children are in mediaList. */
    var currentPost = FeedNodeModel()
    val mediaList = ArrayList<FeedNodeModel>()
    /** Retries after a timeout, counted per copied link. */
    var timeoutRetries = 0

    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        val clip = clipboard().primaryClip
        // Only the first clip item is read; a clip with no items or no text gives null and is
        // ignored.
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).text?.toString() else null
        // A plain, case-sensitive substring test anywhere in the text.
        if (text != null && text.contains("instagram")) {
            // Reset before each new link, so retries and sidecar children of an earlier link do
            // not carry over.
            timeoutRetries = 0
            mediaList.clear()
            fetchMediaNormal(text)
        }
    }

    private fun clipboard() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        clipboard().addPrimaryClipChangedListener(clipListener)
    }

    override fun onDestroy() {
        // Removed before instance is cleared, so no later clip change reaches a destroyed service.
        clipboard().removePrimaryClipChangedListener(clipListener)
        instance = null
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Reads the embed page of url.
     */
    fun fetchMediaNormal(url: String) {
        // The embed page is read from the normalized link, and the raw link is passed along beside
        // it.
        FetchCaptionedEmbed(this, url.postBaseUrl(), url).start()
    }

    /**
     * Safe from any thread.
     */
    fun showMessage(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }

    fun htmlToText(html: String): String? {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }

    fun downloadPost(post: FeedNodeModel) {
        // The download manager is driven from the main thread even when the fetch thread calls
        // this.
        Handler(Looper.getMainLooper()).post {
            FetchDownloadManager.shared.downloadPost(post)
        }
    }
}
