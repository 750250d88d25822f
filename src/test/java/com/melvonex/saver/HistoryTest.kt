/*
 * Drives the History tab under Robolectric. Two posts are downloaded through FetchDownloadManager,
 * and the tab's RecyclerView rows are checked. Each row action is then exercised and its effect is
 * read from the started intents, the clipboard, Room and the files on disk. A second test starts
 * from an empty history and checks that the empty layout gives way to the list once a download
 * completes. It also checks that a share tapped just before the activity is destroyed raises no
 * uncaught exception. The tall screen qualifier lets both rows be laid out, so their view holders
 * exist.
 */
package com.melvonex.saver

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonex.saver.utils.FetchDownloadManager
import com.melvonex.saver.view.activities.MainActivity
import com.pritador.instalib.models.FeedNodeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The History tab lists the downloads from Room and shares, reposts, copies, deletes and clears them. */
@Config(qualifiers = "h2000dp")
class HistoryTest : AppTest() {
    /**
     * The application context, used for the clipboard, the popup window shadow and filesDir.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a post whose media URLs sit under server.baseUrl + "media/". The first image gives
     * the source (w=1080) and the thumbnail (w=320). With two or more images, each one becomes a
     * GraphImage child in feedNodeModel, which turns the post into a sidecar. images must not be
     * empty, or images[0] throws.
     */
    private fun post(id: String, type: String, user: String, text: String?, vararg images: String) = FeedNodeModel().apply {
        val base = server.baseUrl + "media/"
        this.id = id; __typename = type; userName = user; this.text = text
        sourceUrl = base + images[0] + "?w=1080"; thumbnailUrl = base + images[0] + "?w=320"; isVideo = false
        if (images.size > 1) feedNodeModel = images.map { FeedNodeModel().apply { __typename = "GraphImage"; isVideo = false; sourceUrl = base + it + "?w=1080" } }
    }

    @Test
    fun historyListsDownloadsAndSharesCopiesDeletesAndClears() {
        val gallery = installMediaStore()
        val done = completedDownloads()
        // One single image plus a two-image sidecar give three files in all, which is why the wait
        // below expects 3 completed downloads and 3 stored URLs.
        FetchDownloadManager.shared.downloadPost(post("2101", "GraphImage", "omid.photo", "غروب در دریا #sunset #دریا", "omid_sunset.jpg"))
        FetchDownloadManager.shared.downloadPost(post("2302", "GraphSidecar", "nika.travel", null, "nika_forest_1.jpg", "nika_forest_2.jpg"))
        waitFor(20) { done.size == 3 && downloadedUrls().size == 3 }

        val activity = openTab(R.id.nav_history).requireActivity()
        val list = activity.findViewById<RecyclerView>(R.id.downloadedRecyclerView)
        // Rows are one per post, not per file, so three files show as two rows.
        waitFor { list.childCount == 2 }
        // The !! relies on both rows being laid out on the tall screen; an off-screen row would
        // have no view holder.
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows are matched by username because the test does not fix their order in the adapter.
        val image = rows.single { it.findViewById<TextView>(R.id.usernameText).text == "omid.photo" }
        val sidecar = rows.single { it.findViewById<TextView>(R.id.usernameText).text == "nika.travel" }
        assertEquals("غروب در دریا #sunset #دریا", image.findViewById<TextView>(R.id.expandableText).text.toString())
        assertEquals(View.GONE, image.findViewById<View>(R.id.videoIcon).visibility)
        // The icon shows on the sidecar row even though none of its media is a video.
        assertEquals(View.VISIBLE, sidecar.findViewById<View>(R.id.videoIcon).visibility)

        image.findViewById<View>(R.id.shareButton).performClick()
        // The share is wrapped in a chooser; the intent inside it is read from EXTRA_INTENT.
        val share = nextStarted(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", share.type)
        assertEquals("غروب در دریا #sunset #دریا", share.getStringExtra(Intent.EXTRA_TEXT))
        sidecar.findViewById<View>(R.id.repostButton).performClick()
        val repost = nextStarted(activity)
        assertEquals("com.instagram.android", repost.`package`)
        // The content URI shows that the image was written through the media store that
        // installMediaStore set up.
        assertTrue(repost.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/"))

        // The row menu: copy all (2), copy tags (3), open in Instagram (4).
        fun menu(position: Int, row: View = image) {
            row.findViewById<View>(R.id.menuButton).performClick()
            // The popup's content view is either the ListView itself or a container whose first
            // child is the ListView; both cases are handled.
            val items = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView }
            items.performItemClick(null, position, 0)
            // Idling runs the work the click posted on the main looper, so the clipboard is set
            // before the assertion reads it.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        menu(2)
        assertEquals("غروب در دریا #sunset #دریا", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu(3)
        assertEquals("#sunset", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu(3, sidecar) // a post without caption has no tags
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu(4)
        val instagram = nextStarted(activity)
        // The profile is opened through the "_u/" path with the package pinned, so the intent goes
        // to that app.
        assertEquals(Uri.parse("http://instagram.com/_u/omid.photo"), instagram.data)
        assertEquals("com.instagram.android", instagram.`package`)

        // Delete removes the row, its rows in Room, its file and its thumbnail; a pull to refresh reads Room again.
        val thumbnails = File(app.filesDir, "thumbnails")
        image.findViewById<View>(R.id.deleteButton).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        // Deleting the single-image post leaves 3 - 1 = 2 URLs and 2 gallery files. Thumbnails are
        // one per post, so 2 become 1.
        assertEquals(2, downloadedUrls().size)
        assertEquals(2, gallery.listFiles()!!.size)
        assertEquals(1, thumbnails.listFiles()!!.size)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // No touch gesture is made, so the spinner is set by hand and the listener is taken from
        // the private mListener field and called directly.
        swipe.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        // The spinner switching off marks the end of the reload from Room.
        waitFor { !swipe.isRefreshing }
        // Still one row after reading Room again, so the delete was stored and not only removed
        // from the adapter.
        assertEquals(1, list.adapter!!.itemCount)

        activity.findViewById<View>(R.id.clearHistoryButton).performClick()
        // Clearing leaves nothing, so the empty layout replaces the list.
        waitFor { activity.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
    }

    /** Empty history: the empty layout, until a download completes; a share tapped just before leaving does nothing. */
    @Test
    fun emptyHistoryShowsTheEmptyLayoutUntilADownloadCompletes() {
        installMediaStore()
        val done = completedDownloads()
        // The ActivityController is kept, unlike with openTab, so that the activity can be
        // destroyed later in the test.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_history
        waitFor { activity.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        val list = activity.findViewById<RecyclerView>(R.id.downloadedRecyclerView)
        assertFalse(list.visibility == View.VISIBLE)

        FetchDownloadManager.shared.downloadPost(post("2101", "GraphImage", "omid.photo", "غروب", "omid_sunset.jpg"))
        // The adapter filling up with no manual refresh shows that the list reacts to a completed
        // download.
        waitFor(20) { done.size == 1 && list.adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyLayout).visibility)

        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected instead of ending the run. The
        // previous handler is restored in finally so other tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            list.rows()[0].findViewById<View>(R.id.shareButton).performClick()
            // The activity is torn down right after the share tap, while the share's own work may
            // still be running.
            main.pause().stop().destroy()
            // 25 rounds of 20 ms, about 500 ms in all, idling the main looper each round, so late
            // callbacks get to run against the destroyed activity.
            repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
