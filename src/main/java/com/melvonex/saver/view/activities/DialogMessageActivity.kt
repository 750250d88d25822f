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

/**
 * Receives a post link shared to the app (ACTION_SEND, text/plain), reads the post's embed page
 * through FetchMediaTask and downloads its media, showing each message on screen.
 */
class DialogMessageActivity : BaseActivity() {

    /** The sidecar children FetchMediaTask parsed; empty for a single post. */
    val feedNodes = ArrayList<FeedNodeModel>()
    var post = FeedNodeModel()
    private val retryCount = Ref.IntRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_message)
        // The shared text may hold more than the link; the first word naming instagram is taken.
        val link = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?.split(Regex("\\s+"))?.firstOrNull { it.contains("instagram") }
        if (intent.action == Intent.ACTION_SEND && link != null) {
            getMediaNormal(link)
        } else {
            showMessage("لینک وارد شده اشتباه است")
        }
    }

    /**
     * Starts reading the embed page of url; the query is dropped and the path ends with a slash.
     * FetchMediaTask calls this again to retry after a timeout.
     */
    fun getMediaNormal(url: String) {
        val baseUrl = Ref.ObjectRef<String>()
        baseUrl.element = url.substringBefore("?").let { if (it.endsWith("/")) it else "$it/" }
        FetchMediaTask(this, baseUrl, retryCount, url).fetch()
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
    fun fetchPageText(html: String): String? {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }

    fun downloadPost(feedNode: FeedNodeModel) {
        runOnUiThread {
            downloadFile(feedNode, findViewById<ConstraintLayout>(R.id.dialog_message_root))
        }
    }
}
