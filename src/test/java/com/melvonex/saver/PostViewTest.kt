/*
 * Opens PostViewActivity with the same extras the app passes: a shortcode read while logged in, or
 * a ready-made post. It then drives its buttons. Downloads are checked through the stored URLs and
 * gallery files. Share and repost are checked through the started intents, and the caption actions
 * through the clipboard and the PostTextDialog sheet. Repost on a post not yet downloaded first
 * downloads it and then sends the child shown in the pager. The last test shows that playback does
 * not depend on the thumbnail loading.
 */
package com.melvonex.saver

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.melvonex.saver.view.activities.PostViewActivity
import com.melvonex.saver.view.fragments.PostTextDialog
import com.pritador.instalib.models.FeedNodeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** PostViewActivity as the app opens it, with its download, share, repost and caption actions. */
class PostViewTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The caption of the sidecar post opened by these tests.
     */
    private val caption = "سفر به شمال #travel #north"

    /** As a profile's post grid opens a post (PagerPostFragment.openPost); the post is read logged in. */
    private fun open(shortcode: String): PostViewActivity {
        login()
        // The extras ask for a post by its shortcode.
        val intent = Intent(app, PostViewActivity::class.java).putExtra("postType", "post").putExtra("postShortcode", shortcode)
        val activity = Robolectric.buildActivity(PostViewActivity::class.java, intent).setup().get()
        // The pager's adapter is set once the post has been read, so this wait marks loading as
        // done.
        waitFor { activity.findViewById<ViewPager>(R.id.viewpager).adapter != null }
        return activity
    }

    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun sidecarDownloadsEachMediaAndWarnsWhenDownloadedAgain() {
        val gallery = installMediaStore()
        val done = completedDownloads()
        val activity = open("OmidSide01")
        // The counter is the 1-based shown index over the child count: the first of three children
        // gives "1/3".
        assertEquals("1/3", activity.findViewById<TextView>(R.id.txt_pager_count).text.toString())

        activity.findViewById<View>(R.id.downloadBtn).performClick()
        // Each of the three children is downloaded as its own file.
        waitFor(20) { done.size == 3 && downloadedUrls().size == 3 }
        val media = listOf("omid_north_1.jpg?w=1080", "omid_north_2.mp4", "omid_north_3.jpg?w=1080").map { server.baseUrl + "media/" + it }
        assertEquals(media.toSet(), downloadedUrls().toSet())
        assertEquals(3, gallery.listFiles()!!.count { it.length() > 0 })

        activity.findViewById<View>(R.id.downloadBtn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.file_already_downloaded_warning) }
        // A second tap only warns; no download is queued again, so the count stays at 3.
        assertEquals(3, downloadedUrls().size)
    }

    @Test
    fun shareAndRepostSendTheShownChildAndTheCaptionIsCopied() {
        installMediaStore()
        val activity = open("OmidSide01")
        val pager = activity.findViewById<ViewPager>(R.id.viewpager)
        pager.currentItem = 1
        // Moving to index 1, the video child, gives "2/3".
        assertEquals("2/3", activity.findViewById<TextView>(R.id.txt_pager_count).text.toString())

        // Not downloaded yet: the post is downloaded, then the shown video goes to Instagram.
        activity.findViewById<View>(R.id.repostBtn).performClick()
        val repost = nextStarted(activity)
        assertEquals("com.instagram.android", repost.`package`)
        assertEquals("video/*", repost.type)
        assertTrue(repost.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/video/"))
        // The repost also carries the caption as EXTRA_TEXT.
        assertEquals(caption, repost.getStringExtra(Intent.EXTRA_TEXT))

        // Downloaded now: share sends the first image through the chooser at once.
        pager.currentItem = 0
        activity.findViewById<View>(R.id.shareBtn).performClick()
        val chooser = nextStarted(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", share.type)
        // The image URI comes from the download the repost started, so no new download runs.
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/"))

        activity.findViewById<View>(R.id.copyTextBtn).performClick()
        assertEquals(caption, clipboardText())
        activity.findViewById<View>(R.id.captureHashTagBtn).performClick()
        // Only the hashtags are copied, joined by a space.
        assertEquals("#travel #north", clipboardText())
        activity.findViewById<View>(R.id.showTextBtn).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("caption")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("caption") as PostTextDialog
        // The full caption is shown in a PostTextDialog tagged "caption".
        assertEquals(caption, sheet.requireView().findViewById<TextView>(R.id.txt_caption).text.toString())
    }

    /** As a story list opens a story video (postData); its thumbnail no longer loads, the video still plays. */
    @Test
    fun videoPlaysWhenItsThumbnailFails() {
        // The thumbnail URL points at a file that fails to load, while the video URL works.
        val post = FeedNodeModel().apply {
            __typename = "GraphVideo"; isVideo = true
            sourceUrl = server.baseUrl + "media/omid_rain.mp4"; thumbnailUrl = server.baseUrl + "media/expired.jpg"
        }
        val activity = Robolectric.buildActivity(PostViewActivity::class.java,
            Intent(app, PostViewActivity::class.java).putExtra("postData", post)).setup().get()
        // A player attached to the view shows that the video was set up even though the thumbnail
        // failed.
        waitFor { activity.findViewById<PlayerView>(R.id.playerView).player != null }
        // The spinner is hidden despite the failed thumbnail.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
