/*
 * The shared base for the app's Robolectric tests. The companion starts one server per test class
 * and points the app's settings at it. After each test, the per-JVM state is cleared. waitFor is
 * the sync step that every helper relies on: it runs main-looper work while background threads
 * finish. The other helpers act as a user would. login sets the cookies and fires the
 * page-finished callback. openTab builds MainActivity and goes down through the nested nav hosts.
 * openProfile goes through search. Download helpers read Fetch completion callbacks and tables.
 * MediaFiles serves MediaStore uris from temp files.
 */
package com.melvonex.saver

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonex.saver.utils.FetchDownloadManager
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.LoginActivity
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.UserProfileFragment
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File

/**
 * Base of the app's tests: a fresh stand-in server per test class with the app's server settings
 * pointed at it, before Robolectric starts App.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * ds_user_id is the value that is later checked as CurrentUserInstaId.
         */
        const val SARA_COOKIE = "ds_user_id=1001; sessionid=standin-sara-7c1e; csrftoken=standin"
        lateinit var server: StandInServer

        @JvmStatic @BeforeClass fun startServer() {
            server = StandInServer()
            // Port 0 lets the operating system choose a free port. baseUrl then reports the port
            // it chose.
            server.start(0)
            server.pointAppAtServer()
        }

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    /** Both databases and the current user live once per JVM: the next test's App starts with no account, nothing synced or downloaded. */
    @After fun clearSharedState() = runBlocking(Dispatchers.IO) {
        BaseActivity.currentUser = null
        InstalibSDK.db.clearAllTables()
        AppLocator.getDatabase().clearAllTables()
    }

    /** Runs the main looper until [done] holds; background threads (OkHttp, Room, Fetch) go on meanwhile. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // With seconds = 10, the loop polls about every 20 ms for up to 10 s. done is always
        // checked once before the deadline.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Idling first runs posted main-thread work, such as postValue deliveries, before done
            // is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // This fails the test rather than returning, so callers never continue after a
            // timeout.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Logs in through LoginActivity as a device would: the login page leaves the session cookie. */
    fun login() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        loadLoginPage(activity.findViewById(R.id.login_webview), SARA_COOKIE)
        waitFor { appStorage.getBoolean("isLogin", false) }
        // Clears the queue of started intents, so a later nextStarted does not return this
        // restart.
        shadowOf(activity).clearNextStartedActivities() // its restart of MainActivity
    }

    /** Instagram's login page finishes loading in [webView] and leaves [cookie]. */
    fun loadLoginPage(webView: WebView, cookie: String) {
        // Split into single name=value pairs, because setCookie takes one cookie per call.
        cookie.split("; ").forEach { CookieManager.getInstance().setCookie("https://www.instagram.com/", it) }
        // Calls the client's onPageFinished directly, with no page actually loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.instagram.com/")
    }

    /** Starts MainActivity as Android does, selects [item] in its bottom bar and gives the fragment that tab shows. */
    fun openTab(item: Int = R.id.nav_main): Fragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId navigates the same way a tap on the bar would.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = item
        shadowOf(Looper.getMainLooper()).idle()
        // Goes down two levels: the activity's nav host fragment, then the fragment it shows. The
        // !! fails fast if navigation has not settled yet.
        return main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
    }

    /** Searches [query] in the search tab and taps the row of [username]: the profile the app opens. */
    fun openProfile(query: String, username: String): UserProfileFragment {
        val search = openTab(R.id.nav_search)
        // Only the text is set, with no submit, so results must come from the text change itself.
        search.requireView().findViewById<EditText>(R.id.et_search).setText(query)
        val list = search.requireView().findViewById<RecyclerView>(R.id.searchUserList)
        // Each poll lays the list out again, so rows for newly arrived results become children.
        waitFor { list.rows().any { it.findViewById<TextView>(R.id.txt_username).text == username } }
        list.rows().first { it.findViewById<TextView>(R.id.txt_username).text == username }.performClick()
        // The search fragment's parent is the nav host. After the tap, the fragment it shows
        // becomes the profile.
        val host = search.parentFragment as NavHostFragment
        waitFor { host.childFragmentManager.primaryNavigationFragment is UserProfileFragment }
        return host.childFragmentManager.primaryNavigationFragment as UserProfileFragment
    }

    /** Lays [view] out on a tall phone screen. */
    fun layOut(view: View) {
        // 1080 by 4000 pixels, so a short result list binds all of its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }

    /** Lays the list out and gives its rows. */
    fun RecyclerView.rows(): List<View> {
        layOut(this)
        // Only rows that fit in the laid-out height are children, not necessarily every adapter
        // item.
        return List(childCount) { getChildAt(it) }
    }

    /** The next activity started (from any activity), once there is one. */
    fun nextStarted(activity: Activity): Intent {
        // Waits 20 s, twice the default, for a restart to be queued.
        waitFor(20) { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns, so each call gives the next one.
        return shadowOf(activity).nextStartedActivity
    }

    /** The media urls of the main files whose downloads complete from now on (FetchDownloadManager's callback). */
    fun completedDownloads(): MutableList<String> = mutableListOf<String>().also { done ->
        val app = RuntimeEnvironment.getApplication()
        // The callback appends each completed url to the returned list, so the list keeps growing
        // while the test runs.
        FetchDownloadManager.shared.init(app, app.contentResolver) { done += it }
    }

    fun downloadedUrls(): List<String> =
        db.openHelper.readableDatabase.query("SELECT url FROM downloads").use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    /** The download history in order, a row's [columns] joined by spaces. */
    fun history(columns: String = "postId, type"): List<String> = db.openHelper.readableDatabase
        .query("SELECT $columns FROM download_history ORDER BY id")
        .use { c -> List(c.count) { c.moveToPosition(it); (0 until c.columnCount).joinToString(" ") { i -> c.getString(i).orEmpty().trim() } } }

    /** Registers a MediaStore stand-in (files in a temp dir) so downloads into the gallery can be read back. */
    fun installMediaStore(): File {
        // A new temp directory on each call, so files from earlier calls are not counted.
        val dir = kotlin.io.path.createTempDirectory("media").toFile()
        // Set before registration, because the provider reads dir on every openFile and delete.
        MediaFiles.dir = dir
        // Registers MediaFiles under the authority media, which is the authority MediaStore uris
        // use.
        Robolectric.setupContentProvider(MediaFiles::class.java, "media")
        return dir
    }

    class MediaFiles : ContentProvider() {
        /**
         * next lives in the companion and is never reset, so ids keep growing across tests in one
         * JVM.
         */
        companion object { lateinit var dir: File; var next = 1L }
        override fun onCreate() = true
        /**
         * Nothing is stored here. The uri gets a new numeric id, and openFile then creates or
         * reads the file with that name.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, next++)
        /**
         * Reports one row changed, without changing anything.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
            if (File(dir, uri.lastPathSegment!!).delete()) 1 else 0
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Queries return no cursor.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
    }
}
