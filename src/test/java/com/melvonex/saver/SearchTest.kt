package com.melvonex.saver

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.SearchFragment
import com.melvonex.saver.view.fragments.UserProfileFragment
import com.pritador.instalib.InstalibSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Lays the list out and gives its rows. */
internal fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return List(childCount) { getChildAt(it) }
}

/** MainActivity's search tab (the second). */
internal fun AppTest.searchTab(): SearchFragment {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_search
    shadowOf(Looper.getMainLooper()).idle()
    return activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as SearchFragment
}

/** Searches [query] in the search tab and taps the row of [username]: the profile the app opens. */
internal fun AppTest.openProfile(query: String, username: String): UserProfileFragment {
    val search = searchTab()
    search.requireView().findViewById<EditText>(R.id.et_search).setText(query)
    val list = search.requireView().findViewById<RecyclerView>(R.id.searchUserList)
    waitFor { list.rows().any { it.findViewById<TextView>(R.id.txt_username).text == username } }
    list.rows().first { it.findViewById<TextView>(R.id.txt_username).text == username }.performClick()
    val host = search.parentFragment as NavHostFragment
    waitFor { host.childFragmentManager.primaryNavigationFragment is UserProfileFragment }
    return host.childFragmentManager.primaryNavigationFragment as UserProfileFragment
}

/** Job 10: searching users in the search tab. */
class SearchTest : AppTest() {
    private fun names(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.txt_username).text.toString() }

    @Test
    fun typedNameFindsUsersOpensProfileKeepsHistoryAndBookmarks() {
        db.openHelper.writableDatabase.execSQL("DELETE FROM search_history")
        login()
        val search = searchTab()
        val list = search.requireView().findViewById<RecyclerView>(R.id.searchUserList)
        search.requireView().findViewById<EditText>(R.id.et_search).setText("ara")
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("sara.rad", "arash.hidden"), names(list))

        val bookmark = list.rows()[0].findViewById<ImageView>(R.id.btn_bookmark)
        bookmark.performClick()
        waitFor { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark }
        assertEquals(1, InstalibSDK.db.openHelper.readableDatabase.query("SELECT * FROM bookmarked_users WHERE userId = 1001").count)
        bookmark.performClick()
        waitFor { shadowOf(bookmark.drawable).createdFromResId == R.drawable.ic_bookmark_border }
        assertEquals(0, InstalibSDK.db.openHelper.readableDatabase.query("SELECT * FROM bookmarked_users WHERE userId = 1001").count)

        // The next screens know it is no longer bookmarked; tapped users are kept in the history.
        val profile = openProfile("ara", "sara.rad")
        assertEquals(1001L, profile.getUserMetadata()?.userId)
        assertEquals(R.drawable.ic_bookmark_border, shadowOf(profile.requireView().findViewById<ImageView>(R.id.bookmark).drawable).createdFromResId)
        waitFor { db.openHelper.readableDatabase.query("SELECT * FROM search_history").count == 1 }
        val next = searchTab().requireView().findViewById<RecyclerView>(R.id.searchUserList)
        waitFor { next.adapter!!.itemCount == 1 }
        assertEquals(listOf("sara.rad"), names(next))
    }

    @Test
    fun twoLettersClearTheListAndAPrivateAccountOnlyToasts() {
        login()
        val search = searchTab()
        val field = search.requireView().findViewById<EditText>(R.id.et_search)
        val list = search.requireView().findViewById<RecyclerView>(R.id.searchUserList)
        field.setText("ara")
        waitFor { list.adapter!!.itemCount == 2 }
        field.setText("ar")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.adapter!!.itemCount)

        field.setText("hidden")
        waitFor { list.adapter!!.itemCount == 1 }
        list.rows()[0].performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("پیج مورد نظر خصوصی می باشد \n برای مشاهده این پیج در برنامه باید آن را فالو کنید", ShadowToast.getTextOfLatestToast())
        assertNull((search.parentFragment as NavHostFragment).childFragmentManager.primaryNavigationFragment as? UserProfileFragment)
    }
}
