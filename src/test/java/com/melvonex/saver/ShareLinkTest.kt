package com.melvonex.saver

import android.content.Intent
import android.widget.TextView
import com.melvonex.saver.view.activities.DialogMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Job 6: a post link shared to the app (ACTION_SEND text/plain) is read by FetchMediaTask and downloaded. */
class ShareLinkTest : AppTest() {
    private val login = "برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید"

    private fun share(shortcode: String): DialogMessageActivity {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "${server.baseUrl}instagram.com/p/$shortcode/?igshid=x")
        return Robolectric.buildActivity(DialogMessageActivity::class.java, intent).setup().get()
    }

    private fun message(activity: DialogMessageActivity) = activity.findViewById<TextView>(R.id.txt_message).text.toString()

    @Test
    fun sharedSidecarLinkIsDownloadedAndUnknownPostAsksForLogin() {
        val gallery = installMediaStore()
        val done = completedDownloads()
        share("NikaSide01")
        waitFor(20) { done.size == 2 && downloadedUrls().size == 2 }
        val media = listOf("nika_forest_1.jpg?w=1080", "nika_forest_2.jpg?w=1080").map { server.baseUrl + "media/" + it }
        assertEquals(media.toSet(), downloadedUrls().toSet())
        // FetchMediaTask downloads a sidecar's children one by one: a history row each.
        assertEquals(2, history("postId, type, text").count { it.endsWith(" GraphImage کوه و جنگل") })
        assertEquals(2, gallery.listFiles()!!.count { it.length() > 0 })

        val unknown = share("NoSuchPost")
        waitFor { message(unknown) == login }
    }

    /** FetchMediaTask's single-media branches; a video or sidecar without caption is refused with the login message. */
    @Test
    fun sharedImageAndVideoBranchesAndUncaptionedPostsAskForLogin() {
        installMediaStore()
        val done = completedDownloads()
        share("OmidImg01")
        waitFor(20) { done.size == 1 && downloadedUrls().size == 1 }
        share("OmidVid01")
        waitFor(20) { done.size == 2 && downloadedUrls().size == 2 }
        assertEquals(listOf("2101 GraphImage غروب در دریا #sunset #دریا", "2102 GraphVideo یک روز بارانی #rain"), history("postId, type, text"))
        assertEquals(listOf("omid_sunset.jpg?w=1080", "omid_rain.mp4").map { server.baseUrl + "media/" + it }, downloadedUrls())

        for (shortcode in listOf("OmidVid02", "OmidSide02")) {
            val activity = share(shortcode)
            waitFor { message(activity) == login }
        }
        assertEquals(2, history().size)
    }
}
