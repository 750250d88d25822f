/*
 * Drives the home tab's link field. A typed or pasted link is checked, its post is fetched and
 * shown in the CaptionDialogFragment sheet tagged "caption", and the sheet's download button
 * queues every media file. openHome keeps the home fragment, so sheet() can look the sheet up in
 * that fragment's manager. preview() waits for the sheet's download button to show, which marks
 * the fetch as done. The tests cover a guest reading posts without logging in, input errors, a
 * logged-in read, shortcode extraction and uncaptioned posts.
 */
package com.melvonex.saver

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.CaptionDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A link on the home screen is previewed by CaptionDialogFragment and downloaded. */
class LinkDownloadTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openHome; sheet() and preview() fail if they are called before it.
     */
    private lateinit var home: Fragment

    private fun openHome(): View {
        home = openTab()
        return home.requireView()
    }

    /**
     * Null while no sheet is attached, which lets a test assert that no preview opened.
     */
    private fun sheet() = home.parentFragmentManager.findFragmentByTag("caption") as CaptionDialogFragment?

    /** Taps download with the link in the field and waits for the sheet's preview. */
    private fun preview(view: View, link: String? = null): View {
        // With a null link the field keeps what it already holds, such as a pasted link.
        link?.let { view.findViewById<EditText>(R.id.txt_search_new).setText(it) }
        view.findViewById<View>(R.id.btn_down).performClick()
        // The download button becoming visible is the sign that the preview has loaded.
        waitFor { sheet()?.view?.findViewById<View>(R.id.btn_download)?.visibility == View.VISIBLE }
        return sheet()!!.requireView()
    }

    /**
     * The caption is compared after trimming whitespace at its ends.
     */
    private fun caption(sheet: View) = sheet.findViewById<TextView>(R.id.txt_caption).text.toString().trim()

    /** The text of the dialog shown last (login dialogs: the text above their confirm button). */
    private fun dialogText() = ((ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).parent as ViewGroup)
        .getChildAt(0) as TextView).text.toString()

    @Test
    fun guestPastesSidecarLinkAndEachChildIsDownloaded() {
        val gallery = installMediaStore()
        val done = completedDownloads()
        val view = openHome()
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", "${server.baseUrl}instagram.com/p/OmidSide01/"))
        // The paste button copies the clipboard's primary clip into the link field.
        view.findViewById<View>(R.id.iv_paste).performClick()

        val sheet = preview(view)
        assertEquals("سفر به شمال #travel #north", caption(sheet))
        sheet.findViewById<View>(R.id.btn_download).performClick()
        waitFor(20) { done.size == 3 && downloadedUrls().size == 3 }
        // Two images are requested at width 1080 and the video with no size parameter. The URLs
        // are compared as sets because the three downloads may finish in any order.
        val media = listOf("omid_north_1.jpg?w=1080", "omid_north_2.mp4", "omid_north_3.jpg?w=1080")
        assertEquals(media.map { server.baseUrl + "media/" + it }.toSet(), downloadedUrls().toSet())
        // History holds one entry per post, as id and type name, not one per file.
        assertEquals(listOf("2103 GraphSidecar"), history())
        // Only non-empty files are counted, so each of the three got its bytes.
        assertEquals(3, gallery.listFiles()!!.count { it.length() > 0 })
    }

    @Test
    fun guestMistakes() {
        val view = openHome()
        view.findViewById<View>(R.id.btn_down).performClick()
        // An empty field fails at once with a toast and no request.
        assertEquals("لینکی وارد نشده است", ShadowToast.getTextOfLatestToast())

        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", "https://example.com/p/OmidImg01/"))
        view.findViewById<View>(R.id.iv_paste).performClick()
        assertEquals("لینک وارد شده اشتباه است", ShadowToast.getTextOfLatestToast())
        // A link on another host is refused at paste time and never reaches the field.
        assertEquals("", view.findViewById<EditText>(R.id.txt_search_new).text.toString())

        // A story needs a login: the story-login dialog instead of the sheet.
        view.findViewById<EditText>(R.id.txt_search_new).setText("${server.baseUrl}instagram.com/stories/omid.photo/3202/")
        view.findViewById<View>(R.id.btn_down).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.story_login_message), dialogText())
        // Pending main-looper work is run first, so a sheet added late would still be caught by
        // the null check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(sheet())
    }

    @Test
    fun loggedInPostIsReadThroughTheApiAndStoryThroughItsMediaId() {
        login()
        installMediaStore()
        val done = completedDownloads()
        val view = openHome()

        // leila is private (followed by sara): her embed page is 404, only the repository can read the post.
        val post = preview(view, "${server.baseUrl}instagram.com/p/LeilaImg01/")
        assertEquals("برای دوستان #friends", caption(post))
        post.findViewById<View>(R.id.btn_download).performClick()
        waitFor(20) { done.size == 1 && downloadedUrls().size == 1 }
        // Dismissing the sheet keeps the next preview's wait from matching this sheet's button.
        sheet()!!.dismiss()

        val story = preview(view, "${server.baseUrl}instagram.com/stories/omid.photo/3202/")
        story.findViewById<View>(R.id.btn_download).performClick()
        waitFor(20) { done.size == 2 && downloadedUrls().size == 2 }
        assertEquals(listOf("2601 GraphImage", "3202 GraphVideo"), history())
        // The order of downloadedUrls follows the order of downloads: the post first, then the
        // story.
        assertEquals(server.baseUrl + "media/leila_friends.jpg?w=1080", downloadedUrls()[0])
        // A prefix check, since the story's video URL carries more after the file name.
        assertTrue(downloadedUrls()[1].startsWith(server.baseUrl + "media/omid_story_2.mp4"))
    }

    @Test
    fun extractShortcodeTakesTheLastSegmentOrTheStoryMediaId() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("OmidImg01", activity.extractShortcode("https://www.instagram.com/p/OmidImg01/"))
        // The query after the shortcode is dropped even when it contains slashes.
        assertEquals("OmidImg01", activity.extractShortcode("https://www.instagram.com/p/OmidImg01?igshid=x/y"))
        assertEquals("3202", activity.extractShortcode("https://www.instagram.com/stories/omid.photo/3202/"))
        // A share link without the media id in its path gives the story_media_id query parameter
        // instead.
        assertEquals("3202", activity.extractShortcode("https://www.instagram.com/s/aGlnaA?story_media_id=3202&utm=ig"))
    }

    /** The embed page's single-media branches; a video or sidecar without caption is previewed with no text. */
    @Test
    fun embedImageAndVideoBranchesAndUncaptionedPosts() {
        installMediaStore()
        val done = completedDownloads()
        val view = openHome()
        val image = preview(view, "${server.baseUrl}instagram.com/p/OmidImg01/")
        // The caption markup's plain text without the username.
        assertEquals("غروب در دریا #sunset #دریا", caption(image))
        image.findViewById<View>(R.id.btn_download).performClick()
        waitFor(20) { done.size == 1 && downloadedUrls().size == 1 }
        sheet()!!.dismiss()
        val video = preview(view, "${server.baseUrl}instagram.com/p/OmidVid01/")
        assertEquals("یک روز بارانی #rain", caption(video))
        video.findViewById<View>(R.id.btn_download).performClick()
        waitFor(20) { done.size == 2 && downloadedUrls().size == 2 }
        sheet()!!.dismiss()
        assertEquals(listOf("2101 GraphImage", "2102 GraphVideo"), history())
        assertEquals(listOf("omid_sunset.jpg?w=1080", "omid_rain.mp4").map { server.baseUrl + "media/" + it }, downloadedUrls())

        // A video and a sidecar with no caption both preview with an empty text.
        for (shortcode in listOf("OmidVid02", "OmidSide02")) {
            assertEquals("", caption(preview(view, "${server.baseUrl}instagram.com/p/$shortcode/")))
            sheet()!!.dismiss()
        }
    }
}
