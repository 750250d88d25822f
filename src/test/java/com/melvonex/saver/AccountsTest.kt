package com.melvonex.saver

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.HomeFragment
import com.pritador.instalib.database.models.AppUserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 7: login stores the current user; the home header greets; the account sheet adds, picks and logs out. */
class AccountsTest : AppTest() {
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun home(main: MainActivity) = main.supportFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.primaryNavigationFragment as HomeFragment

    /** Taps the header's account row and returns the sheet's rows once they are shown. */
    private fun sheetRows(main: MainActivity): List<View> {
        val home = home(main)
        home.requireView().findViewById<View>(R.id.change_user_layout).performClick()
        var list: RecyclerView? = null
        waitFor {
            list = home.parentFragmentManager.findFragmentByTag("userChange")?.view as RecyclerView?
            list?.adapter != null && list!!.childCount == list!!.adapter!!.itemCount
        }
        shadowOf(main).clearNextStartedActivities()
        return (0 until list!!.childCount).map { list!!.getChildAt(it) }
    }

    private fun row(rows: List<View>, username: String) =
        rows.first { it.findViewById<TextView?>(R.id.txt_username)?.text == username }

    private fun assertRestarted(activity: MainActivity) {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun loginHeaderAddAccountSwitchAndLogout() {
        login()
        assertEquals("1001", appStorage.getString("CurrentUserInstaId", ""))
        assertEquals("sara.rad", appStorage.getObject("AppUserModel", AppUserModel::class.java, null)?.userName)

        val main = start()
        waitFor { home(main).view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text == "سلام سارا راد" }
        assertEquals(View.GONE, home(main).requireView().findViewById<View>(R.id.user_all).visibility)

        // add account: the sheet's add row opens the login prompt; nika's page leaves her cookie
        val rows = sheetRows(main)
        assertEquals(3, rows.size)
        rows[1].performClick()
        var web: WebView? = null
        waitFor { web = home(main).parentFragmentManager.findFragmentByTag("login")?.view as WebView?; web != null }
        "ds_user_id=1003; sessionid=standin-nika-4b2d; csrftoken=standin".split("; ")
            .forEach { CookieManager.getInstance().setCookie("https://www.instagram.com/", it) }
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/")
        waitFor { appStorage.getString("CurrentUserInstaId", "") == "1003" }
        assertEquals("nika.travel", BaseActivity.currentUser?.userName)

        // pick sara again: stored as current, MainActivity restarts
        val second = start()
        val both = sheetRows(second)
        assertEquals(4, both.size)
        row(both, "sara.rad").performClick()
        assertRestarted(second)
        assertEquals("1001", appStorage.getString("CurrentUserInstaId", ""))
        assertEquals("sara.rad", BaseActivity.currentUser?.userName)

        // log out: the last row
        val third = start()
        sheetRows(third).last().performClick()
        assertRestarted(third)
        assertFalse(appStorage.getBoolean("isLogin", true))
        assertNull(BaseActivity.currentUser)
    }
}
