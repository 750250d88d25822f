/*
 * Holds the state that FetchMediaTask works on for a shared link. The parsed post goes into post
 * and its sidecar children into feedNodes. The retry counter is passed by reference, so retries
 * after a timeout count up across the task's calls back into getMediaNormal. Messages and
 * downloads from the task are moved onto the UI thread before any view is touched.
 */
package com.melvonex.saver.view.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import com.melvonex.saver.R
import com.pritador.instalib.models.FeedNodeModel
import kotlin.jvm.internal.Ref
import com.melvonex.saver.utils.postBaseUrl

/**
 * Receives a post link shared to the app (ACTION_SEND, text/plain), reads the post's embed page
 * through FetchMediaTask and downloads its media, showing each message on screen.
 */
class DialogMessageActivity : BaseActivity() {

    /** The sidecar children FetchMediaTask parsed; empty for a single post. */
    val feedNodes = ArrayList<FeedNodeModel>()
    var post = FeedNodeModel()
    /**
     * An IntRef, so the task raises the same counter the activity holds, and it is never reset
     * between retries of one link.
     */
    private val retryCount = Ref.IntRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_message)
        // A launch without EXTRA_TEXT only shows the layout; no fetch starts.
        getMediaNormal(intent.getStringExtra(Intent.EXTRA_TEXT) ?: return)
    }

    /**
     * Starts reading the embed page of url.
     * FetchMediaTask calls this again to retry after a timeout.
     */
    fun getMediaNormal(url: String) {
        FetchMediaTask(this, url.postBaseUrl(), retryCount, url).fetch()
    }

    /**
     * Safe from any thread.
     */
    fun showMessage(message: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.txt_message).text = message
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The plain text of the caption markup cut from the embed page.
     */
    fun htmlToText(html: String): String? {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }

    fun downloadPost(feedNode: FeedNodeModel) {
        runOnUiThread {
            // The snackbar from downloadFile attaches to this dialog's root layout.
            downloadFile(feedNode, findViewById<ConstraintLayout>(R.id.dialog_message_root))
        }
    }
}
