/*
 * Shares post links into DialogMessageActivity as ACTION_SEND text intents and checks the
 * downloads, history rows and toasts that follow. share builds the intent and runs the activity
 * through Robolectric's setup, and message reads the dialog's text back. The lists from
 * completedDownloads and downloadedUrls keep growing across the shares of one test. Each wait
 * therefore checks running totals, such as 2, then 3, then 5, rather than a count for one share.
 */
package com.melvonex.saver

import android.content.Intent
import android.widget.TextView
import com.melvonex.saver.view.activities.DialogMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** A post link shared to the app (ACTION_SEND text/plain) is read by FetchMediaTask and downloaded. */
class ShareLinkTest : AppTest() {
    /**
     * The dialog text expected for a shortcode the server does not know; message compares against
     * it exactly.
     */
    private val login = "برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید"

    private fun share(shortcode: String): DialogMessageActivity {
        // The link is prefixed with server.baseUrl so the request reaches the test server, and it
        // ends in a query string like a link shared from another app.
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
        // Both the completion list and the requested URLs must reach the sidecar's two children
        // before the checks run; 20 gives this wait a longer limit than the default.
        waitFor(20) { done.size == 2 && downloadedUrls().size == 2 }
        val media = listOf("nika_forest_1.jpg?w=1080", "nika_forest_2.jpg?w=1080").map { server.baseUrl + "media/" + it }
        // Compared as sets, so the order the two children finish in does not matter.
        assertEquals(media.toSet(), downloadedUrls().toSet())
        // FetchMediaTask downloads a sidecar's children one by one: a history row each.
        assertEquals(2, history("postId, type, text").count { it.endsWith(" GraphImage کوه و جنگل") })
        assertEquals(2, gallery.listFiles()!!.count { it.length() > 0 })
        waitFor { ShadowToast.getTextOfLatestToast() == "دانلود با موفقیت انجام شد" }

        // Shared after the sidecar, the unknown post adds no download; the wait below only needs
        // its dialog text.
        val unknown = share("NoSuchPost")
        waitFor { message(unknown) == login }
    }

    /** FetchMediaTask's single-media branches; a video or sidecar without caption is downloaded too. */
    @Test
    fun sharedImageAndVideoBranchesAndUncaptionedPostsAreDownloaded() {
        installMediaStore()
        val done = completedDownloads()
        share("OmidImg01")
        waitFor(20) { done.size == 1 && downloadedUrls().size == 1 }
        share("OmidVid01")
        waitFor(20) { done.size == 2 && downloadedUrls().size == 2 }
        // The history rows come back in insertion order, image first and then video, each as
        // postId, type and caption.
        assertEquals(listOf("2101 GraphImage غروب در دریا #sunset #دریا", "2102 GraphVideo یک روز بارانی #rain"), history("postId, type, text"))
        assertEquals(listOf("omid_sunset.jpg?w=1080", "omid_rain.mp4").map { server.baseUrl + "media/" + it }, downloadedUrls())

        share("OmidVid02")
        waitFor(20) { done.size == 3 && downloadedUrls().size == 3 }
        share("OmidSide02")
        // OmidVid02 adds one download and OmidSide02 adds two, so the totals go from 3 to 5.
        waitFor(20) { done.size == 5 && downloadedUrls().size == 5 }
        // The third row is the uncaptioned video, so nothing follows its type.
        assertEquals("2105 GraphVideo", history()[2])
        // drop(2) skips the URLs of the first two shares, leaving the uncaptioned video and both
        // sidecar children.
        assertEquals(listOf("omid_city.mp4", "omid_market_1.jpg?w=1080", "omid_market_2.jpg?w=1080").map { server.baseUrl + "media/" + it }.toSet(),
            downloadedUrls().drop(2).toSet())
    }
}
