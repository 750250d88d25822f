/*
 * Drives login and account switching through the real activities, against the server that AppTest
 * starts. The first test logs in as one user and checks the stored id and the header greeting. It
 * then adds a second account through the sheet's login web view, switches back and logs out. Each
 * switch and the logout must restart MainActivity as a new, cleared task. The second test stops
 * the server so that login fails, then restarts it on the same port and logs in successfully.
 */
package com.melvonex.saver

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.LoginActivity
import com.melvonex.saver.view.activities.MainActivity
import com.pritador.instalib.database.models.AppUserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** Login stores the current user; the home header greets; the account sheet adds, picks and logs out. */
class AccountsTest : AppTest() {
    /** Taps the header's account row and returns the sheet's rows once they are shown. */
    private fun sheetRows(home: Fragment): List<View> {
        home.requireView().findViewById<View>(R.id.change_user_layout).performClick()
        var list: RecyclerView? = null
        // Waits until the sheet fragment exists and every adapter item has a child view, so the
        // rows returned are complete.
        waitFor {
            list = home.parentFragmentManager.findFragmentByTag("userChange")?.view as RecyclerView?
            list?.adapter != null && list!!.childCount == list!!.adapter!!.itemCount
        }
        return (0 until list!!.childCount).map { list!!.getChildAt(it) }
    }

    /**
     * Throws NoSuchElementException when no row shows the username.
     */
    private fun row(rows: List<View>, username: String) =
        rows.first { it.findViewById<TextView?>(R.id.txt_username)?.text == username }

    private fun assertRestarted(home: Fragment) {
        val intent = nextStarted(home.requireActivity())
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // An exact comparison: any extra flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun loginHeaderAddAccountSwitchAndLogout() {
        login()
        assertEquals("1001", appStorage.getString("CurrentUserInstaId", ""))
        assertEquals("sara.rad", appStorage.getObject("AppUserModel", AppUserModel::class.java, null)?.userName)

        val home = openTab()
        waitFor { home.view?.findViewById<TextView>(R.id.tv_main_tool_username)?.text == "سلام سارا راد" }
        assertEquals(View.GONE, home.requireView().findViewById<View>(R.id.user_all).visibility)

        // add account: the sheet's add row opens the login prompt; nika's page leaves her cookie
        val rows = sheetRows(home)
        // With one account the sheet has three rows. rows[1] is the add row and the last row is
        // logout, so a second account makes four.
        assertEquals(3, rows.size)
        rows[1].performClick()
        var web: WebView? = null
        // The login fragment's view is the WebView itself, found by the fragment's tag.
        waitFor { web = home.parentFragmentManager.findFragmentByTag("login")?.view as WebView?; web != null }
        loadLoginPage(web!!, "ds_user_id=1003; sessionid=standin-nika-4b2d; csrftoken=standin")
        // Success is seen through storage: the current id changes to the new cookie's ds_user_id.
        waitFor { appStorage.getString("CurrentUserInstaId", "") == "1003" }
        assertEquals("nika.travel", BaseActivity.currentUser?.userName)

        // pick sara again: stored as current, MainActivity restarts
        val second = openTab()
        val both = sheetRows(second)
        assertEquals(4, both.size)
        row(both, "sara.rad").performClick()
        assertRestarted(second)
        assertEquals("1001", appStorage.getString("CurrentUserInstaId", ""))
        assertEquals("sara.rad", BaseActivity.currentUser?.userName)

        // log out: the last row
        val third = openTab()
        sheetRows(third).last().performClick()
        assertRestarted(third)
        assertFalse(appStorage.getBoolean("isLogin", true))
        assertNull(BaseActivity.currentUser)
    }

    /** Logging in with no connection says it failed, and the next try logs in. */
    @Test
    fun loginWithoutConnectionFailsAndCanBeTriedAgain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val web = login.findViewById<WebView>(R.id.login_webview)
        // The port is kept so the server can come back at the same base URL the app was pointed
        // at.
        val port = java.net.URI(server.baseUrl).port
        server.stop()
        try {
            loadLoginPage(web, SARA_COOKIE)
            waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.login_failed) }
        } finally {
            // The finally restarts the server even if the wait times out, so later tests can still
            // reach it.
            server.start(port)
        }
        // The same web view is used again: a failed attempt must not block a second one.
        loadLoginPage(web, SARA_COOKIE)
        waitFor { appStorage.getBoolean("isLogin", false) }
    }
}
