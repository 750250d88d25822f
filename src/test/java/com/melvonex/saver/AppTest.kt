package com.melvonex.saver

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.CookieManager
import android.webkit.WebView
import com.melvonex.saver.view.activities.LoginActivity
import com.pritador.instalib.InstalibSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        const val SARA_COOKIE = "ds_user_id=1001; sessionid=standin-sara-7c1e; csrftoken=standin"
        lateinit var server: StandInServer

        @JvmStatic @BeforeClass fun startServer() {
            server = StandInServer()
            server.start(0)
            server.pointAppAtServer()
        }

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    /** The SDK's database is one instance per JVM: the next test's App starts with no account and nothing synced. */
    @After fun clearInstalibDatabase() = runBlocking(Dispatchers.IO) { InstalibSDK.db.clearAllTables() }

    /** Runs the main looper until [done] holds; background threads (OkHttp, Room, Fetch) go on meanwhile. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Logs in through LoginActivity as a device would: the login page leaves the session cookie. */
    fun login(cookie: String = SARA_COOKIE) {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.login_webview)
        cookie.split("; ").forEach { CookieManager.getInstance().setCookie("https://www.instagram.com/", it) }
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.instagram.com/")
        waitFor { appStorage.getBoolean("isLogin", false) }
    }

    /** Registers a MediaStore stand-in (files in a temp dir) so downloads into the gallery can be read back. */
    fun installMediaStore(): File {
        val dir = kotlin.io.path.createTempDirectory("media").toFile()
        MediaFiles.dir = dir
        Robolectric.setupContentProvider(MediaFiles::class.java, "media")
        return dir
    }

    class MediaFiles : ContentProvider() {
        companion object { lateinit var dir: File; var next = 1L }
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, next++)
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
            if (File(dir, uri.lastPathSegment!!).delete()) 1 else 0
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
    }
}
