/*
 * Covers the profile screen reached from the search tab: its counts, follow buttons, bookmark,
 * profile link and HD photo dialog. It then covers the three tab pages (posts, stories and IGTV),
 * selecting and downloading from them, and surviving an activity recreation. The remaining tests
 * cover the highlights row with its item and post views, accounts with nothing to show, and
 * DialogProfileActivity's lookup by username. The tab extension lays out the profile so the
 * ViewPager creates its pages, then returns a page's list. completedDownloads collects finished
 * URLs in the order they finish.
 */
package com.melvonex.saver

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.R.id.glide_custom_view_target_tag
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.checkbox.MaterialCheckBox
import com.melvonex.saver.view.activities.DialogProfileActivity
import com.melvonex.saver.view.activities.HighlightActivity
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.activities.PostViewActivity
import com.melvonex.saver.view.fragments.UserProfileFragment
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.models.FeedNodeModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** A user's profile as the search tab opens it, its highlights, and a profile photo by username. */
class UserProfileTest : AppTest() {
    /**
     * tabFragments entries stay null until the ViewPager creates the page, so the wait is for that
     * page's view before its recycler_posts is read.
     */
    private fun UserProfileFragment.tab(index: Int): RecyclerView {
        layOut(requireView())
        waitFor { tabFragments[index]?.view != null }
        return tabFragments[index].requireView().findViewById(R.id.recycler_posts)
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun profileShowsCountsFollowsBookmarksAndItsPhoto() {
        installMediaStore()
        val done = completedDownloads()
        login()
        val profile = openProfile("omid", "omid.photo")
        val view = profile.requireView()
        // A post count of 14 is the sign that the profile has loaded, so the other fields are read
        // after it.
        waitFor { text(view, R.id.txt_post_count) == "14" }
        assertEquals(listOf("omid.photo", "2", "2"), listOf(R.id.txt_user_name, R.id.txt_follower_count, R.id.txt_following_count).map { text(view, it) })

        val follow = view.findViewById<Button>(R.id.btnFollow)
        val unfollow = view.findViewById<Button>(R.id.btnUnfollow)
        // The account is already followed, so only unfollow is shown; each click below swaps the
        // pair once the server answers.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(follow.visibility, unfollow.visibility))
        unfollow.performClick()
        waitFor { follow.visibility == View.VISIBLE && unfollow.visibility == View.GONE }
        follow.performClick()
        waitFor { follow.visibility == View.GONE && unfollow.visibility == View.VISIBLE }

        val bookmark = view.findViewById<ImageView>(R.id.bookmark)
        bookmark.performClick()
        // The drawable's resource id is the visible bookmark state: filled after the first click,
        // outlined after the second.
        waitFor { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark }
        // The bookmark is also a row in the SDK's bookmarked_users table, keyed by the user id
        // 1002.
        assertEquals(1, InstalibSDK.db.openHelper.readableDatabase.query("SELECT * FROM bookmarked_users WHERE userId = 1002").use { it.count })
        bookmark.performClick()
        waitFor { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark_border }

        val activity = shadowOf(profile.requireActivity())
        view.findViewById<View>(R.id.userNameAction).performClick()
        // The username action opens the account's public web profile.
        assertEquals("https://www.instagram.com/omid.photo/", activity.nextStartedActivity.dataString)

        // The zoom opens the HD photo: download it, then share it to Instagram.
        view.findViewById<View>(R.id.profilePhotoZoom).performClick()
        // The dialog is a child fragment, and its view exists only after the transaction has run.
        waitFor { profile.childFragmentManager.findFragmentByTag("ShowProfilePhotoDialogFragment")?.view != null }
        val dialog = profile.childFragmentManager.findFragmentByTag("ShowProfilePhotoDialogFragment")!!.requireView()
        dialog.findViewById<View>(R.id.download).performClick()
        val photo = server.baseUrl + "media/omid_photo.jpg?w=1080"
        // Exactly one completed download, the 1080-wide photo, must come from the download button.
        waitFor { done == listOf(photo) }
        dialog.findViewById<View>(R.id.share).performClick()
        // Share fires an ACTION_SEND aimed at the Instagram app package, carrying the file as
        // EXTRA_STREAM.
        waitFor { activity.peekNextStartedActivity()?.action == Intent.ACTION_SEND }
        val shared = activity.nextStartedActivity
        assertEquals("com.instagram.android", shared.`package`)
        assertTrue(shared.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM) != null)

        // Opened again, it is still not bookmarked.
        val again = openProfile("omid", "omid.photo").requireView().findViewById<ImageView>(R.id.bookmark)
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(again.drawable).createdFromResId)
    }

    @Test
    fun tabsPageAndDownloadTheSelectedPosts() {
        installMediaStore()
        val done = completedDownloads()
        login()
        val profile = openProfile("omid", "omid.photo")
        val posts = profile.tab(0)
        // All 14 posts are laid out as attached rows, and the adapter holds exactly as many.
        waitFor { posts.rows().size == 14 }
        assertEquals(14, posts.adapter!!.itemCount)
        // The stories tab holds 2 items and the IGTV tab holds 3.
        waitFor { profile.tab(1).adapter?.itemCount == 2 }
        waitFor { profile.tab(2).adapter?.itemCount == 3 }

        val back = profile.requireView().findViewById<ImageView>(R.id.backArrow)
        profile.requireView().findViewById<View>(R.id.selectIcon).performClick()
        // Entering selection mode turns the back arrow into a close icon.
        assertEquals(R.drawable.ic_close_black_24dp, shadowOf(back.drawable).createdFromResId)
        // Rows 0 and 5 are the sunset and morning posts expected below.
        posts.rows()[0].performClick()
        posts.rows()[5].performClick()
        profile.tabFragments[0].requireView().findViewById<View>(R.id.btn_download).performClick()
        val base = server.baseUrl + "media/"
        waitFor(20) { done.size == 2 }
        // Compared as a set because the two downloads may finish in either order.
        assertEquals(setOf(base + "omid_sunset.jpg?w=1080", base + "omid_morning.jpg?w=1080"), done.toSet())
        // The download ends selection mode, so the back arrow returns.
        waitFor { shadowOf(back.drawable).createdFromResId == R.drawable.ic_arrow_back_black_24dp }

        // A rotation restores the profile with the same user's pages, and its select icon still selects.
        val main = profile.requireActivity()
        // recreate() replaces the activity. The shadow's controller field, read by reflection
        // below, yields the new MainActivity, since main still refers to the old one.
        main.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val again = (ReflectionHelpers.getField<ActivityController<*>>(shadowOf(main), "controller").get() as MainActivity)
            .supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as UserProfileFragment
        // All three tabs must reload the same user's items: 14, 2 and 3.
        waitFor { again.tab(0).adapter?.itemCount == 14 && again.tab(1).adapter?.itemCount == 2 && again.tab(2).adapter?.itemCount == 3 }
        again.requireView().findViewById<View>(R.id.selectIcon).performClick()
        assertTrue(again.tabFragments[0].isSelectionMode())
    }

    @Test
    fun highlightOpensItsItemsAndAPostView() {
        login()
        val profile = openProfile("omid", "omid.photo")
        val row = profile.requireView().findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        // Two highlights are listed, in the order given by the titles checked next.
        waitFor { row.rows().size == 2 }
        assertEquals(listOf("سفر", "غذا"), row.rows().map { it.findViewById<TextView>(R.id.txt_title).text.toString() })
        row.rows()[0].performClick()
        val intent = shadowOf(profile.requireActivity()).nextStartedActivity
        assertEquals(HighlightActivity::class.java.name, intent.component?.className)

        val highlight = Robolectric.buildActivity(HighlightActivity::class.java, intent).setup().get()
        val grid = highlight.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)
        waitFor { grid.adapter?.itemCount == 3 }
        // Each item with its largest resource; the post view shows an image or a player.
        for ((row, media, shown) in listOf(Triple(0, "omid_hl_trip_1.jpg?w=1080", R.id.img_post), Triple(1, "omid_hl_trip_2.mp4?w=720", R.id.playerView))) {
            grid.rows()[row].performClick()
            val open = shadowOf(highlight).nextStartedActivity
            val item = open.getSerializableExtra("postData") as FeedNodeModel
            // Item ids are "310" followed by the row number plus one, so 3101 and 3102.
            assertEquals(listOf("310${row + 1}", "omid.photo", server.baseUrl + "media/" + media), listOf(item.id, item.userName, item.sourceUrl))
            val post = Robolectric.buildActivity(PostViewActivity::class.java, open).setup().get()
            for (id in listOf(R.id.img_post, R.id.playerView)) {
                assertEquals(if (id == shown) View.VISIBLE else View.GONE, post.findViewById<View>(id).visibility)
            }
        }
    }

    @Test
    fun accountWithoutHighlightsHidesTheRow() {
        login()
        val profile = openProfile("nika", "nika.travel")
        val row = profile.requireView().findViewById<View>(R.id.userHighlightItemsRecyclerView)
        // An account without highlights has the row hidden once its profile has loaded.
        waitFor { row.visibility == View.GONE }
    }

    @Test
    fun storyAndIgtvSelectionsDownloadAndTheNextSelectionStartsEmpty() {
        installMediaStore()
        val done = completedDownloads()
        login()
        val profile = openProfile("omid", "omid.photo")
        val select = profile.requireView().findViewById<View>(R.id.selectIcon)
        for ((tab, media) in listOf(1 to "omid_story_1.jpg", 2 to "omid_tv_desert.mp4")) {
            val list = profile.tab(tab)
            // More than one item must be loaded before the first row is picked.
            waitFor { list.adapter?.itemCount ?: 0 > 1 }
            // The ViewPager is moved to this tab so that selectIcon acts on it.
            profile.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = tab
            select.performClick()
            list.rows()[0].performClick()
            profile.tabFragments[tab].requireView().findViewById<View>(R.id.btn_download).performClick()
            waitFor(20) { done.any { it.startsWith(server.baseUrl + "media/" + media) } }
            // Once the file is done, selection mode ends on that tab.
            waitFor { !profile.tabFragments[tab].isSelectionMode() }
            select.performClick()
            // Selecting again starts with nothing checked, so the earlier pick is not carried
            // over.
            assertEquals(false, list.rows()[0].findViewById<MaterialCheckBox>(R.id.checkbox).isChecked)
        }
        // One download for each tab: the story image and the IGTV video.
        assertEquals(2, done.size)
    }

    @Test
    fun selectingOnAnAccountWithoutStoriesDownloadsNothing() {
        login()
        val profile = openProfile("mina", "mina.art")
        profile.tab(1)
        // The stories tab of an account without stories shows its empty layout.
        waitFor { profile.tabFragments[1].requireView().findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }
        profile.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        profile.requireView().findViewById<View>(R.id.selectIcon).performClick()
        assertTrue(profile.tabFragments[1].isSelectionMode())
        // Download with nothing selected still ends selection mode and starts no transfer.
        profile.tabFragments[1].requireView().findViewById<View>(R.id.btn_download).performClick()
        waitFor { !profile.tabFragments[1].isSelectionMode() }

        // Its tabs stay empty, not loading, when the user leaves the search tab and comes back.
        fun empty() = (0..2).all { profile.tabFragments[it]?.view?.run { findViewById<View>(R.id.layout_empty).isVisible && !findViewById<View>(R.id.loadmore_progress).isVisible } == true }
        waitFor { empty() }
        val bar = profile.requireActivity().findViewById<BottomNavigationView>(R.id.bottom_nav)
        // Switching to home and back to search rebuilds the tab pages, which must come back empty,
        // not loading.
        bar.selectedItemId = R.id.nav_main
        bar.selectedItemId = R.id.nav_search
        waitFor { empty() }
    }

    @Test
    fun usernameShowsTheHdPhotoOfTheFirstHitAndAGuestGetsAToast() {
        // The activity looks the profile up by the username in the extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), DialogProfileActivity::class.java).putExtra("username", "ara")
        Robolectric.buildActivity(DialogProfileActivity::class.java, intent).setup()
        // A guest gets the toast and no photo.
        assertEquals("برای مشاهده عکس پروفایل باید با حساب اینستاگرام وارد شوید", ShadowToast.getTextOfLatestToast())

        login()
        val photo = Robolectric.buildActivity(DialogProfileActivity::class.java, intent).setup().get().findViewById<PhotoView>(R.id.img_post)
        // Glide tags the view when a load starts, and the tag's text includes the model URL. The
        // photo loaded is sara_rad's, the first hit for "ara".
        waitFor { photo.getTag(glide_custom_view_target_tag) != null }
        assertTrue(photo.getTag(glide_custom_view_target_tag).toString().contains("model=" + server.baseUrl + "media/sara_rad.jpg?w=1080,"))
        waitFor { photo.drawable != null }
    }
}
