/*
 * Types into the search tab's field and checks the user list it fills. The bookmark button writes
 * to InstalibSDK's bookmarked_users table, and the profile opened afterwards reads that state. A
 * tapped user is kept in the app database's search history, which the tab lists when reopened. The
 * second test covers the minimum query length, a private account that is not followed, and
 * lifecycle observers not piling up on the activity.
 */
package com.melvonex.saver

import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonex.saver.view.fragments.UserProfileFragment
import com.pritador.instalib.InstalibSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Searching users in the search tab. */
class SearchTest : AppTest() {
    /**
     * The usernames of the rows shown, in adapter order.
     */
    private fun names(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.txt_username).text.toString() }

    /**
     * Counts rows for one user in the library's bookmark table, so the result is 0 or 1. userId is
     * a Long, so it is put into the SQL unquoted.
     */
    private fun bookmarked(userId: Long) =
        InstalibSDK.db.openHelper.readableDatabase.query("SELECT * FROM bookmarked_users WHERE userId = $userId").use { it.count }

    @Test
    fun typedNameFindsUsersOpensProfileKeepsHistoryAndBookmarks() {
        login()
        val search = openTab(R.id.nav_search)
        val list = search.requireView().findViewById<RecyclerView>(R.id.searchUserList)
        search.requireView().findViewById<EditText>(R.id.et_search).setText("ara")
        // "ara" matches two users.
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("sara.rad", "arash.hidden"), names(list))

        val bookmark = list.rows()[0].findViewById<ImageView>(R.id.btn_bookmark)
        bookmark.performClick()
        // The icon's source resource switches once the bookmark is stored, so the wait watches the
        // drawable and not the database.
        waitFor { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark }
        assertEquals(1, bookmarked(1001))
        bookmark.performClick()
        waitFor { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark_border }
        // A second tap removes the row again.
        assertEquals(0, bookmarked(1001))

        // The next screens know it is no longer bookmarked; tapped users are kept in the history.
        val profile = openProfile("ara", "sara.rad")
        assertEquals(1001L, profile.getUserMetadata()?.userId)
        // The profile shows the bookmark as removed, so it reads the current state and not a
        // cached one.
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(profile.requireView().findViewById<ImageView>(R.id.bookmark).drawable).createdFromResId)
        // Search history lives in the app's own database, not the library's.
        waitFor { db.openHelper.readableDatabase.query("SELECT * FROM search_history").use { it.count } == 1 }
        val next = openTab(R.id.nav_search).requireView().findViewById<RecyclerView>(R.id.searchUserList)
        // Reopened with an empty field, the tab lists the history: only the one user tapped.
        waitFor { next.adapter!!.itemCount == 1 }
        assertEquals(listOf("sara.rad"), names(next))
    }

    /** A private account not followed is never opened as a profile. */
    @Test
    fun twoLettersClearTheListAndAPrivateAccountOnlyToasts() {
        login()
        val search = openTab(R.id.nav_search)
        val field = search.requireView().findViewById<EditText>(R.id.et_search)
        val list = search.requireView().findViewById<RecyclerView>(R.id.searchUserList)
        field.setText("ara")
        waitFor { list.adapter!!.itemCount == 2 }
        field.setText("ar")
        shadowOf(Looper.getMainLooper()).idle()
        // A two-letter query clears the list at once, with no request, so one idle is enough.
        assertEquals(0, list.adapter!!.itemCount)

        field.setText("hidden")
        waitFor { list.adapter!!.itemCount == 1 }
        val row = list.rows()[0]
        val activity = search.requireActivity()
        // Baseline observer count on the activity, compared after leaving the tab and coming back.
        val observers = (activity.lifecycle as LifecycleRegistry).observerCount
        row.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "پیج مورد نظر خصوصی می باشد \n برای مشاهده این پیج در برنامه باید آن را فالو کنید" }
        // The tap only toasts; the nav graph never moves to a UserProfileFragment.
        assertNull((search.parentFragment as NavHostFragment).childFragmentManager.primaryNavigationFragment as? UserProfileFragment)

        // Searches and taps leave no observer on the activity once the user goes home and back.
        field.setText("ara")
        waitFor { list.adapter!!.itemCount == 2 }
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        bar.selectedItemId = R.id.nav_main
        // Leaving for home and returning rebuilds the search tab; the equal count shows the
        // earlier searches and taps left no observer behind.
        bar.selectedItemId = R.id.nav_search
        assertEquals(observers, (activity.lifecycle as LifecycleRegistry).observerCount)
    }
}
