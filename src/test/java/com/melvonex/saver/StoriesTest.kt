/*
 * Logs in, opens the Stories tab and checks the tray's order. It then opens the first account's
 * stories in StoryViewActivity and drives the page timers with the paused main looper. Pausing and
 * resuming the activity checks that a page's progress stops and restarts. Saving the page on
 * screen writes a file and a history row. Unfollowing every tray account at the end empties the
 * tray.
 */
package com.melvonex.saver

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.melvonex.saver.view.activities.StoryViewActivity
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The Stories tab's tray opens a user's stories; the page on screen is saved. */
class StoriesTest : AppTest() {

    /**
     * The tray's progress layout turns GONE once loading ends, so the tab is only returned after
     * the tray is filled or found empty.
     */
    private fun openStoriesTab(): Fragment {
        val stories = openTab(R.id.nav_story)
        waitFor { stories.requireView().findViewById<View>(R.id.lyt_story_progress).visibility == View.GONE }
        return stories
    }

    @Test
    fun trayOpensStoriesSavesTheShownPageAndEmptyTrayShowsNoStory() {
        val media = installMediaStore()
        login()
        val tab = openStoriesTab()
        val tray = tab.requireView().findViewById<RecyclerView>(R.id.recyclerview_story_users)
        // 100 ms of idle time lets the RecyclerView lay out its rows, and childCount only counts
        // attached rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val names = (0 until tray.childCount).map { tray.getChildAt(it).findViewById<TextView>(R.id.txt_username).text.toString() }
        assertEquals(listOf("omid.photo", "nika.travel", "leila.private"), names)

        tray.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // nextStarted returns the intent the tab fired; building it here starts the story viewer
        // as Android would.
        val story = Robolectric.buildActivity(StoryViewActivity::class.java, nextStarted(tab.requireActivity())).setup()
        waitFor { story.get().findViewById<LinearLayout?>(R.id.story_progress)?.childCount == 2 } // once the stories are read
        val bars = story.get().findViewById<LinearLayout>(R.id.story_progress)
        // Left (paused), the image page does not advance; back, it runs on.
        story.pause()
        // Nine seconds is longer than the 8 s image page, so any progress made while paused would
        // show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(0, (bars.getChildAt(0) as ProgressBar).progress)
        story.resume()
        // The image page (3201) lasts 8 s, then the video page (3202) shows, held until the player is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100))
        assertTrue(story.get().findViewById<FrameLayout>(R.id.story_frame).getChildAt(0) is PlayerView)
        // Resumed without a playable video, the page runs for its own item's video_duration (10 s), not 8 s.
        story.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // Nine of the page's ten seconds gives a value near 900. The 850..950 window leaves room
        // for the timer's ticks, and an 8 s page would have ended already.
        assertTrue((bars.getChildAt(1) as ProgressBar).progress in 850..950)

        story.get().findViewById<View>(R.id.story_save).performClick()
        val dao = AppLocator.getDatabase().downloadDao()
        // A non-empty file in the media folder shows the save has finished writing.
        waitFor { media.listFiles()!!.any { it.length() > 0 } }
        // The DAO is queried on Dispatchers.IO, off the main thread; single() fails if the story
        // was saved twice or not at all.
        val saved = runBlocking(Dispatchers.IO) {
            dao.getAllDownloadedPosts().filter { it.postId == "3202" }.map { dao.getPostWithDownloads(it.uid) }
        }.single()
        assertEquals("GraphVideo", saved.post.type)
        val file = saved.downloads.single()
        assertTrue(file.url!!.startsWith(server.baseUrl + "media/omid_story_2.mp4"))
        // The stored sourcePath's file name must exist in the media folder with content.
        assertTrue(File(media, file.sourcePath!!.substringAfterLast('/')).length() > 0)

        // Mistake: no followed account has a story (sara unfollows those in her tray)
        for (pk in listOf(1002L, 1003L, 1005L)) {
            val answer = InstalibSDK.getRepository().unfollowUser(pk)
            waitFor { answer.value != null }
        }
        // Reopening the tab loads the tray again, now with no followed account that has a story.
        val empty = openStoriesTab().requireView()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.lyt_no_story).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recyclerview_story_users).visibility)
    }
}
