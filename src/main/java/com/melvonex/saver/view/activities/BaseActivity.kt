/*
 * Collects behavior that every screen inherits. This covers the account stored in app storage, the
 * shared MainViewModel, dialogs, the remote update check, cookie login through a WebView and
 * logout. It also covers downloading, sharing and reposting posts through FetchDownloadManager and
 * the Room download table. Network and database work runs on GlobalScope coroutines and returns to
 * the main thread before touching views or callbacks. State shared with other screens, such as the
 * update keys, goes through app storage.
 */
package com.melvonex.saver.view.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import com.adivery.sdk.Adivery
import com.google.android.material.snackbar.Snackbar
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.appStorage
import com.melvonex.saver.models.DownloadEntity
import com.melvonex.saver.utils.FetchDownloadManager
import com.melvonex.saver.viewmodel.MainViewModel
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.AppUserModel
import com.pritador.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Date

/**
 * Base of every screen: the view model of the current user, the dialogs, the config check and the
 * login state that the screens and their fragments share.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * The logged-in account. It is kept under "AppUserModel" in the app storage, so it is
         * read back after a restart; null while nobody is logged in.
         */
        var currentUser: AppUserModel? = null
            get() {
                // Loaded lazily; while nothing is stored, the field stays null and each read tries
                // storage again.
                if (field == null) {
                    field = appStorage.getObject("AppUserModel", AppUserModel::class.java, null)
                }
                return field
            }
            set(value) {
                field = value
                // Every assignment is persisted, so setting null also deletes the stored copy.
                if (value != null) appStorage.storeObject("AppUserModel", value) else appStorage.remove("AppUserModel")
            }
    }

    /**
     * Created on first use with the user of that moment; a later login or logout does not replace
     * it for this activity.
     */
    val viewModel: MainViewModel by lazy { MainViewModel(currentUser) }

    var forceLoginDialog: AlertDialog? = null
    var updateDialog: AlertDialog? = null

    /**
     * Shows a message with one or two buttons; each action gets the dialog to dismiss. With no
     * negative button the dialog cannot be cancelled. It is kept in updateDialog, which the
     * screens dismiss when they pause.
     */
    fun showDialog(
        message: String,
        positiveText: String,
        positiveAction: (AlertDialog) -> Unit,
        negativeText: String?,
        negativeAction: ((AlertDialog) -> Unit)?
    ) {
        // The buttons get null listeners here so no default click handling is installed; the real
        // listeners are set in the show listener.
        val dialog = AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(positiveText, null)
            .apply { if (negativeText != null) setNegativeButton(negativeText, null) }
            .setCancelable(negativeText != null)
            .create()
        // getButton returns the buttons only once the dialog is shown. Replacing their click
        // listeners keeps the dialog open until an action dismisses it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { positiveAction(dialog) }
            // getButton gives null when no negative button was set, and the safe call then skips
            // it.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { negativeAction?.invoke(dialog) }
        }
        // Only the most recent dialog is kept; an earlier one still showing is no longer
        // referenced here.
        updateDialog = dialog
        dialog.show()
    }

    /**
     * Reads the update info from the config server (system property saver.configUrl) and stores
     * what MainActivity shows at its next start: UPDATE_AVAILABLE_TYPE (1 forced, 2 optional) only
     * when the offered version is newer than this one, UPDATE_AVAILABLE_VERSION, last_link, and
     * lastcheck. Without force it asks at most once every 30 minutes.
     */
    fun checkConfig(force: Boolean) {
        val now = Date().time
        // Without force, a check done 10 minutes ago returns here, since 600000 ms is below
        // 1800000 ms.
        if (!force && now - (appStorage.getLong("lastcheck", 0L) ?: 0L) < 30 * 60 * 1000) return
        // While saver.configUrl is unset, no request is made.
        val configUrl = System.getProperty("saver.configUrl") ?: return
        // The installed versionCode, which is compared with the server's version.
        val installed = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // The request runs on an IO thread and touches no views, so it may finish after the
        // activity is gone.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = OkHttpClient().newCall(Request.Builder().url(configUrl).build()).execute()
                if (response.isSuccessful) {
                    // A body that is not JSON throws before anything is stored, and the catch
                    // below drops it.
                    val config = JSONObject(response.body!!.string())
                    val version = config.optInt("version", 0)
                    // With installed 41, a server version of 42 stores the offered type, while 41
                    // or 40 removes it so no stale prompt remains.
                    if (version > installed) {
                        appStorage.storeInt("UPDATE_AVAILABLE_TYPE", config.optInt("type", 0))
                    } else {
                        appStorage.remove("UPDATE_AVAILABLE_TYPE")
                    }
                    // Stored whether or not the offered version is newer.
                    appStorage.storeInt("UPDATE_AVAILABLE_VERSION", version)
                    appStorage.storeString("last_link", config.optString("link"))
                    appStorage.storeString("lastcheck", now.toString())
                }
                response.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Forgets the logged-in account and its cookies, then starts MainActivity as a new task.
     */
    fun logout() {
        // Goes through the setter, which also deletes the stored account.
        currentUser = null
        appStorage.storeBoolean("isLogin", false)
        listOf("CurrentUserInstaId", "CurrentUserId", "CurrentUserName", "InstaCookies", "instaCookie")
            .forEach { appStorage.remove(it) }
        // Clears the SDK's own cookie, so its later requests carry no session.
        InstalibSDK.getRepository().refreshCookie("")
        // The SDK takes its default account as the logged-in one; Room needs this off the main thread.
        GlobalScope.launch { InstalibSDK.getRepository().updateAllDefaultToFalse() }
        // The WebView's cookies go too, because captureLogin logs in again on any page that still
        // carries a sessionid cookie.
        CookieManager.getInstance().removeAllCookies(null)
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every screen of the old session from the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Logs in once a page loaded in webView leaves a session cookie. The repository records the
     * account while it reads the current user; that record becomes the current user, beside
     * isLogin, CurrentUserInstaId, CurrentUserName and InstaCookies, and done runs. A refused
     * cookie shows a toast.
     */
    fun captureLogin(webView: WebView, viewModel: MainViewModel, done: () -> Unit) {
        // Stops several page loads from starting logins at once. It is reset only on failure, so a
        // successful cookie logs in once.
        var loggingIn = false
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Cookies for the finished page's url; only a string containing sessionid= counts
                // as a login.
                val cookie = CookieManager.getInstance().getCookie(url)
                if (loggingIn || cookie == null || !cookie.contains("sessionid=")) return
                loggingIn = true
                // Observed with this activity as owner, so results that arrive after it is
                // destroyed are dropped.
                viewModel.loginWithCookie(cookie).observe(this@BaseActivity) { response ->
                    val pk = response?.user?.pk
                    // With no user pk, loggingIn goes back to false, so a later page load can try
                    // again.
                    if (pk == null) {
                        loggingIn = false
                        Toast.makeText(this@BaseActivity, getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                        return@observe
                    }
                    GlobalScope.launch {
                        // The stored users are read off the main thread. When none has this pk,
                        // appUser is null and currentUser is set to null.
                        val appUser = InstalibSDK.getRepository().getAllUsers().firstOrNull { it.userId == pk }
                        // Storage, currentUser and then done run on the main thread in that order,
                        // so done already sees the new account.
                        withContext(Dispatchers.Main) {
                            appStorage.storeBoolean("isLogin", true)
                            appStorage.storeString("CurrentUserInstaId", pk.toString())
                            appStorage.storeString("CurrentUserName", response.user?.username ?: "")
                            appStorage.storeString("InstaCookies", cookie)
                            currentUser = appUser
                            done()
                        }
                    }
                }
            }
        }
    }

    /**
     * The last path segment of a link, without its query: the shortcode of a post link
     * (instagram.com/p/CODE/) and the media id of a story link (instagram.com/stories/USER/ID/);
     * for a link with story_media_id= it is that id.
     */
    fun extractShortcode(url: String): String {
        if (url.contains("story_media_id=")) {
            // For ...?story_media_id=123_456&x=1 this gives 123_456, stopping at the next
            // parameter.
            return url.substringAfter("story_media_id=").substringBefore("&")
        }
        return url.substringBefore("?").trimEnd('/').substringAfterLast("/")
    }

    /**
     * Counts the auto-downloader starts and shows the first interstitial every cShowAutoServer
     * starts, when one is loaded.
     */
    fun maybeShowAutoAd() {
        // The stored count plus this start; a missing value counts as 0.
        val count = (appStorage.getInt("cShowAuto", 0) ?: 0) + 1
        // With cShowAutoServer unset the limit is 2: starts 1, 3, 5 store 1, and starts 2, 4, 6
        // reach 2, try the ad and reset the count.
        if (count >= (appStorage.getInt("cShowAutoServer", 2) ?: 2)) {
            if (Adivery.isLoaded("YOUR_INTERSTITIAL_PLACEMENT_ID_1")) {
                Adivery.showAd("YOUR_INTERSTITIAL_PLACEMENT_ID_1")
            }
            // Reset even when no ad was loaded, so a missed ad waits a full cycle.
            appStorage.storeInt("cShowAuto", 0)
        } else {
            appStorage.storeInt("cShowAuto", count)
        }
    }

    /**
     * The share or repost waiting for its media's download: that download, whether it is a
     * repost, and the caption.
     */
    private var pendingShare: Triple<DownloadEntity, Boolean, String?>? = null

    /**
     * Downloads each media of the post and its thumbnail (FetchDownloadManager.downloadPost) and
     * says so on the view. Returns the downloads of the media.
     */
    fun downloadFile(post: FeedNodeModel?, view: View?): ArrayList<DownloadEntity> {
        val downloads = FetchDownloadManager.shared.downloadPost(post)
        // An empty result shows no snackbar; a null view skips it as well.
        if (downloads.isNotEmpty() && view != null) {
            Snackbar.make(view, "دانلود شروع شد", Snackbar.LENGTH_SHORT).show()
        }
        return downloads
    }

    /**
     * Answers on the main thread whether a file was already downloaded from url.
     */
    fun checkExistingDownload(url: String?, onResult: (exists: Boolean) -> Unit) {
        GlobalScope.launch {
            // Room is queried on a background coroutine, and the answer is delivered on the main
            // thread.
            val exists = AppLocator.getDatabase().downloadDao().getDownloadByUrl(url) != null
            withContext(Dispatchers.Main) { onResult(exists) }
        }
    }

    /**
     * The profile tabs' batch download of a post that was not downloaded yet; nothing is shared.
     */
    fun sharePost(post: FeedNodeModel?) {
        // The returned downloads are ignored, so nothing waits in pendingShare.
        FetchDownloadManager.shared.downloadPost(post)
    }

    /**
     * Shares (share true) or reposts to Instagram (false) the media at position: a sidecar's
     * child, else the post itself. A media downloaded before is shared at once; otherwise the
     * post is downloaded and the media shared when FetchDownloadManager reports it done.
     */
    fun sharePost(post: FeedNodeModel?, share: Boolean, position: Int, view: View?) {
        // For a sidecar with three children, position 2 picks the third child. A position out of
        // range, or a post without children, falls back to the post itself. A null post returns at
        // once.
        val media = post?.feedNodeModel?.getOrNull(position) ?: post ?: return
        GlobalScope.launch {
            // Looked up by the media's source url, the same url the download entries carry.
            val saved = AppLocator.getDatabase().downloadDao().getDownloadByUrl(media.sourceUrl)
            withContext(Dispatchers.Main) {
                if (saved != null) {
                    // share true means forRepost false, hence the negation; pendingShare stores
                    // the flag the same way.
                    shareDownload(saved, !share, post?.text)
                    return@withContext
                }
                // The callback gets the url of each finished download. It shares only the one
                // matching pendingShare, clearing it first so the share runs once.
                FetchDownloadManager.shared.init(applicationContext, contentResolver) { url ->
                    val waiting = pendingShare
                    if (waiting != null && waiting.first.url == url) {
                        pendingShare = null
                        shareDownload(waiting.first, waiting.second, waiting.third)
                    }
                }
                // One share waits at a time, and a later call replaces it. If no download matches
                // the media's url, pendingShare becomes null and nothing is shared.
                pendingShare = downloadFile(post, view).firstOrNull { it.url == media.sourceUrl }
                    ?.let { Triple(it, !share, post?.text) }
            }
        }
    }

    private fun shareDownload(download: DownloadEntity, forRepost: Boolean, text: String?) {
        // sourcePath is parsed as a uri whether it holds a content uri or a path.
        val uri = download.sourcePath?.let { Uri.parse(it) }
        if (download.type?.contains("Video") == true) shareVideo(uri, forRepost, text)
        else shareImage(uri, forRepost, text)
    }

    fun shareVideo(uri: Uri?, forRepost: Boolean, text: String?) = shareMedia(uri, "video/*", forRepost, text)

    fun shareImage(uri: Uri?, forRepost: Boolean, text: String?) = shareMedia(uri, "image/*", forRepost, text)

    /**
     * Sends the file with its caption: a repost to the Instagram app (the chooser when it is not
     * installed), a share through the chooser.
     */
    private fun shareMedia(uri: Uri?, mimeType: String, forRepost: Boolean, text: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Lets the receiving app read a content uri it holds no permission for itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (forRepost) {
            try {
                // A copy is aimed at the Instagram package; if that app is missing,
                // ActivityNotFoundException falls through to the chooser.
                startActivity(Intent(intent).setPackage("com.instagram.android"))
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
        // A null title leaves the chooser its default title.
        startActivity(Intent.createChooser(intent, null))
    }
}
