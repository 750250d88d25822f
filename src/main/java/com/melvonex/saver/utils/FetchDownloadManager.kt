package com.melvonex.saver.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.melvonex.saver.models.DownloadEntity
import com.melvonex.saver.models.DownloadedPostEntityModel
import com.melvonex.saver.view.activities.SaveDownloadsTask
import com.pritador.instalib.models.FeedNodeModel
import com.tonyodev.fetch2.DefaultFetchNotificationManager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadBlock
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Extras
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Func
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.OkHttpDownloader
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import okhttp3.OkHttpClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FetchDownloadManager : FetchListener {

    companion object {
        private var fetchInstance: Fetch? = null
        private var fileName: String? = null
        private val feedNodes = ArrayList<FeedNodeModel>()

        fun getSharedFetch(): Fetch? {
            return fetchInstance
        }

        fun getFileName(): String? {
            return fileName
        }

        fun getFeedNodes(): ArrayList<FeedNodeModel> {
            return feedNodes
        }

        /**
         * The one manager, the listener of the one fetch instance: App initialises it, and a
         * screen that waits for a download to share hands it its callback through init.
         */
        val shared = FetchDownloadManager()
    }

    private var context: Context? = null
    private var contentResolver: ContentResolver? = null
    private var onSharePost: ((String) -> Unit)? = null
    private var pendingGuids: ArrayList<String> = java.util.ArrayList()


    /**
     * guessFileName failures leave the name empty. An empty name or one containing "downloadfile"
     * becomes a random UUID plus ".mp4" or ".jpg", e.g. "<uuid>.jpg".
     */
    private fun generateFileName(url: String, isVideo: Boolean): String {
        var fileName = ""
        try {
            fileName = URLUtil.guessFileName(url, null, null)
        } catch (e: Exception) {
        }
        try {
            if (fileName.isEmpty() || fileName.contains("downloadfile")) {
                fileName = if (isVideo)
                    UUID.randomUUID().toString() + ".mp4"
                else
                    UUID.randomUUID().toString() + ".jpg"
            }
        } catch (e: Exception) {

        }
        return fileName
    }

    fun enqueueRequests(requests: ArrayList<Request>, guid: String, name: String) {
        fetchInstance?.enqueue(requests, DownloadLogger)
        // A blank or empty name falls back to "file". The name lives in the companion, so each
        // enqueue overwrites it for every caller.
        fileName = if (name.isNotBlank() && name.isNotEmpty()) name else "file"
        pendingGuids.add(guid)
    }

    /**
     * The one path every download takes. Each media of the post (a sidecar's children one by one)
     * goes to its own gallery file marked isMainFile, with pk = its url; the thumbnail goes to
     * the app's files. The post and its downloads are recorded in the history at once. Returns
     * the downloads of the media; nothing is done before init or for a null post.
     */
    fun downloadPost(post: FeedNodeModel?): ArrayList<DownloadEntity> {
        val downloads = ArrayList<DownloadEntity>()
        val context = context ?: return downloads
        if (post == null) return downloads
        val guid = UUID.randomUUID().toString()
        val requests = ArrayList<Request>()
        val medias = post.feedNodeModel?.takeIf { it.isNotEmpty() } ?: listOf(post)
        for (media in medias) {
            val url = media.sourceUrl ?: continue
            val request = Request(url, createMediaFile(context, url, media.isVideo == true))
            request.extras = Extras(mapOf("isMainFile" to "true", "pk" to url, "guid" to guid))
            requests.add(request)
            downloads.add(DownloadEntity().apply {
                this.url = url
                sourcePath = request.file
                type = media.__typename
                fetchRequestId = request.id
            })
        }
        val thumbnail = post.thumbnailUrl?.let {
            Request(it, File(context.filesDir, "thumbnails/" + UUID.randomUUID() + ".jpg").absolutePath)
        }
        thumbnail?.let { requests.add(it) }
        val downloadedPost = DownloadedPostEntityModel().apply {
            postId = post.id
            type = post.__typename
            text = post.text
            username = post.userName
            profilePicture = post.userProfilePicture
            thumbnailPath = thumbnail?.file
            thumbnailFetchId = thumbnail?.id
            date = System.currentTimeMillis()
        }
        GlobalScope.launch { SaveDownloadsTask(downloadedPost, downloads).save() }
        enqueueRequests(requests, guid, post.userName ?: "")
        return downloads
    }

    /**
     * Above API P a pending MediaStore entry in Pictures or Movies (its content uri; onCompleted
     * clears IS_PENDING), on P and below a file in those public folders (onCompleted adds it to
     * the MediaStore).
     */
    private fun createMediaFile(context: Context, url: String, isVideo: Boolean): String {
        val name = generateFileName(url, isVideo)
        val folder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return File(Environment.getExternalStoragePublicDirectory(folder), name).absolutePath
        }
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return context.contentResolver.insert(collection, values)!!.toString()
    }

    fun getContext(): Context? {
        return context
    }

    fun getFetchInstance(): Fetch? {
        return fetchInstance
    }

    fun init(
        context: Context, resolver: ContentResolver,
        onSharePost: (String) -> Unit
    ) {
        this.context = context
        this.contentResolver = resolver
        this.onSharePost = onSharePost

        // Only the first call builds the fetch instance. Later calls still replace the context,
        // resolver and callback.
        if (fetchInstance != null) return

        val client = OkHttpClient.Builder().build()

        val config = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(10)
            .setGlobalNetworkType(NetworkType.ALL)
            .setAutoRetryMaxAttempts(20)
            .setNamespace("دانلودر اینستاگرام")
            .setNotificationManager(object : DefaultFetchNotificationManager(context) {
                override fun getFetchInstanceForNamespace(namespace: String): Fetch {
                    return getSharedFetch()!!
                }
            })
            .setHttpDownloader(OkHttpDownloader(client))
            .build()

        fetchInstance = Fetch.Impl.getInstance(config)
        fetchInstance?.addListener(this)
    }


    private object DownloadLogger : Func<List<Pair<Request, Error>>> {
        override fun call(result: List<Pair<Request, Error>>) {
            for (failure in result) {
                Log.d("Downloads", "${failure.first.file} - ${failure.second.value}")
            }
        }
    }

    fun showMsg(msg: String) {
        // Toast needs the main thread. Hopping to Dispatchers.Main lets showMsg be called from any
        // thread.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show()
            }
        }

    }

    override fun onAdded(download: Download) {}

    override fun onCancelled(download: Download) {}

    override fun onCompleted(download: Download) {
        if (download.status == Status.COMPLETED && download.extras.getBoolean("isMainFile", false)) {
            // Above API P the existing entry only has IS_PENDING cleared. On P and below a new
            // MediaStore row is inserted, with DATA set to download.file.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && download.extras.getBoolean("isMainFile", false)) {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Files.FileColumns.IS_PENDING, 0)
                contentResolver?.update(download.fileUri, contentValues, null, null)
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && download.extras.getBoolean(
                    "isMainFile",
                    false
                )
            ) {

                // The video or image collection is chosen only by whether download.file contains
                // ".mp4".
                if (download.file.contains(".mp4")) {
                    // Sized for the four columns put below.
                    val values = ContentValues(4)
                    values.put(
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        generateFileName(download.url, true)
                    )
                    values.put(
                        MediaStore.Files.FileColumns.TITLE,
                        generateFileName(download.url, true)
                    )
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "video/mp4")
                    values.put(MediaStore.Files.FileColumns.DATA, download.file)
                    contentResolver?.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                } else {
                    val values = ContentValues(4)
                    values.put(
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        generateFileName(download.url, false)
                    )
                    values.put(
                        MediaStore.Files.FileColumns.TITLE,
                        generateFileName(download.url, false)
                    )
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/jpg")
                    values.put(MediaStore.Files.FileColumns.DATA, download.file)
                    contentResolver?.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                }
            }
            // The guid comes from the request's extras, while pk below comes from the download's.
            // Both default to "".
            val guid = download.request.extras.getString("guid", "")
            // An empty match list means this guid is not pending.
            val matchingGuids = pendingGuids.filter {
                it == guid
            }
            // The success message is shown for the first completed file of a pending guid, which
            // then leaves the list, so a sidecar shows it once.
            if (matchingGuids.isNotEmpty()) {
                showMsg("دانلود با موفقیت انجام شد")
                pendingGuids.remove(guid)
            }

            // Runs for every completed main file, whether or not the message was shown.
            onSharePost?.invoke(download.extras.getString("pk", ""))
        }
    }


    override fun onDeleted(download: Download) {}

    override fun onDownloadBlockUpdated(
        download: Download,
        downloadBlock: DownloadBlock,
        totalBlocks: Int
    ) {

    }

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        Toast.makeText(context, "Download error: ${error.name}", Toast.LENGTH_SHORT).show()

    }


    override fun onPaused(download: Download) {}

    override fun onProgress(
        download: Download,
        etaInMilliSeconds: Long,
        downloadedBytesPerSecond: Long
    ) {
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}

    override fun onRemoved(download: Download) {}

    override fun onResumed(download: Download) {}

    override fun onStarted(
        download: Download,
        downloadBlocks: List<DownloadBlock>,
        totalBlocks: Int
    ) {
        Log.d("onStarted", "onStarted ")
    }

    override fun onWaitingNetwork(download: Download) {}
}
