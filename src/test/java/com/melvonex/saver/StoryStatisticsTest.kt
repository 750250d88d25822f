package com.melvonex.saver

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.view.activities.MainActivity
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The SDK's sync of the own stories, their viewers and the followers, and the statistics from them. */
class StoryStatisticsTest : AppTest() {
    /**
     * The order here is the order of every list that counts returns.
     */
    private val tables = listOf("stories", "story_viewers", "followers")

    /** What App.onCreate does at each start. */
    private fun sync() {
        var done = false
        val app = RuntimeEnvironment.getApplication()
        // The callback only sets done; waitFor then drains the work until the sync has ended.
        InstalibSDK.initSDK(app, app.getString(R.string.insta_sdk_license_key)) { done = true }
        waitFor { done }
    }

    private fun counts() = tables.map { table ->
        InstalibSDK.db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun syncStoresOwnStoriesViewersAndFollowersOncePerInterval() {
        sync()
        // Before login, no own stories, viewers or followers are fetched.
        assertEquals(listOf(0, 0, 0), counts())

        login()
        sync()
        // 3 stories with 4 + 3 + 1 viewers (3001's in two pages), 4 followers (two pages)
        assertEquals(listOf(3, 8, 4), counts())

        // A second start inside the refresh intervals asks nothing: rows removed meanwhile stay away.
        tables.forEach { InstalibSDK.db.openHelper.writableDatabase.execSQL("DELETE FROM $it") }
        sync()
        assertEquals(listOf(0, 0, 0), counts())
    }

    /** MainActivity started by a statistics deep link, and the rows of the list once it is filled. */
    private fun statistics(link: String, list: Int): Pair<MainActivity, List<View>> {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("saver://stats/$link"))).setup().get()
        val rv = main.findViewById<RecyclerView>(list)
        // Either outcome ends the wait: the empty state for no data, or an adapter attached to the
        // list.
        waitFor { main.findViewById<View>(R.id.emptyStateLayout).visibility == View.VISIBLE || rv.adapter != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Rows are read after 100 ms of idle time, when the attached children have been laid out.
        return main to (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun List<View>.texts(id: Int) = map { it.findViewById<TextView>(id).text.toString() }

    /**
     * Each follower row becomes "username points", joined from the name and engagement views.
     */
    private fun followers(menuType: String) = statistics("followers/$menuType", R.id.viewersRecyclerView).second
        .map { "${it.findViewById<TextView>(R.id.txt_user_name).text} ${it.findViewById<TextView>(R.id.txt_engagemeng_point).text}" }

    @Test
    fun statisticsFromSyncedDataAndEmptyStateWithoutViewers() {
        login()
        // Without a sync there are no viewers, so the screen shows its empty state.
        val (none, _) = statistics("story_viewers", R.id.storyViewersRecyclerView)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.emptyStateLayout).visibility)

        sync()
        // the newest story (3003, one viewer) first; swiped on to 3002, its three viewers
        val (main, _) = statistics("story_viewers", R.id.storyViewersRecyclerView)
        // Position 1 of the story strip is 3002, the second newest, whose three viewers then
        // replace 3003's single one.
        main.findViewById<RecyclerView>(R.id.storyScrollView).smoothScrollToPosition(1)
        val viewers = main.findViewById<RecyclerView>(R.id.storyViewersRecyclerView)
        // Idling inside the condition keeps the scroll and the viewer load moving until the list
        // shows three.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); viewers.adapter?.itemCount == 3 }
        assertEquals(listOf("mina.art", "nika.travel", "omid.photo"), viewers.rows().texts(R.id.txt_username))
        // MOST_WATCHED sorts by view count from high to low; LEAST_WATCHED gives the reverse order
        // of the same three stories.
        assertEquals(listOf("4", "3", "1"), statistics("stories/MOST_WATCHED", R.id.storyListRecyclerView).second.texts(R.id.story_view_count))
        assertEquals(listOf("1", "3", "4"), statistics("stories/LEAST_WATCHED", R.id.storyListRecyclerView).second.texts(R.id.story_view_count))
        // Points count how many of the user's stories each follower viewed: omid.photo viewed 3,
        // and arash.hidden none but is still listed.
        assertEquals(listOf("omid.photo 3", "nika.travel 2", "reza.daily 1", "arash.hidden 0"), followers("MOST_WATCHED_FOLLOWERS"))
        assertEquals(listOf("arash.hidden 0", "reza.daily 1", "nika.travel 2", "omid.photo 3"), followers("LEAST_WATCHED_FOLLOWERS"))
        // mina.art viewed two stories without being a follower.
        assertEquals(listOf("mina.art 2"), followers("WATCHED_NOT_FOLLOWERS"))

        // Synced viewers change later: only the story on screen (3002) answers, not 3003 left behind.
        val shown = viewers.adapter
        // The delete runs inside a Room transaction, so the change reaches the database's
        // observers when it commits.
        runBlocking(Dispatchers.IO) { InstalibSDK.db.runInTransaction { InstalibSDK.db.openHelper.writableDatabase.execSQL("DELETE FROM story_viewers WHERE storyId = '3003'") } }
        // A new adapter instance shows that the viewer list was rebuilt after the change.
        waitFor { viewers.adapter !== shown }
        assertEquals(View.VISIBLE, viewers.visibility)
    }
}
