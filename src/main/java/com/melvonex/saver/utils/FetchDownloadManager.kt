package com.melvonex.saver.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.webkit.URLUtil
import android.widget.Toast
import com.pritador.instalib.models.FeedNodeModel
import f.e.a.b
import f.e.a.f_2
import f.e.a.g_2
import f.e.a.h_2
import f.e.a.n
import f.e.a.q
import f.e.a.t
import f.e.a.v
import f.e.b.c
import i.e0
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FetchDownloadManager : n {

    companion object {
        private var fetchInstance: g_2? = null
        private var fileName: String? = null
        private val feedNodes = ArrayList<FeedNodeModel>()

        fun getSharedFetch(): g_2? {
            return fetchInstance
        }

        fun getFileName(): String? {
            return fileName
        }

        fun getFeedNodes(): ArrayList<FeedNodeModel> {
            return feedNodes
        }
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

    fun enqueueRequests(requests: ArrayList<t>, guid: String, mName: String) {
        fetchInstance?.z(requests, DownloadLogger)
        // A blank or empty mName falls back to "file". The name lives in the companion, so each
        // enqueue overwrites it for every caller.
        fileName = if (mName.isNotBlank() && mName.isNotEmpty()) mName else "file"
        pendingGuids.add(guid)
    }

    fun getContext(): Context? {
        return context
    }

    fun getFetchInstance(): g_2? {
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

        val client = e0.b().b()

        val config = h_2.a(context)
            .c(10)
            .d(q.ALL)
            .b(20)
            .f("دانلودر اینستاگرام")
            .g(object : DefaultFetchNotificationManager(context) {
                override fun b(namespace: String): g_2 {
                    return getSharedFetch()!!
                }
            })
            .e(f.e.c.a(client))
            .a()

        fetchInstance = g_2.a_4.a(config)
        fetchInstance?.y(this)
    }


    private object DownloadLogger : f.e.b.n<List<Pair<t, f_2>>> {
        override fun a(it: List<Pair<t, f_2>>) {
            for (j in it) {
                Log.d("Downloads", "${j.first.R()} - ${j.second.a()}")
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

    override fun g(download: b) {}

    override fun i(download: b) {}

    override fun x(download: b) {
        if (download.t() == v.COMPLETED && download.u().c("isMainFile", false)) {
            // Above API P the existing entry only has IS_PENDING cleared. On P and below a new
            // MediaStore row is inserted, with DATA set to download.R().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && download.u().c("isMainFile", false)) {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Files.FileColumns.IS_PENDING, 0)
                contentResolver?.update(download.M(), contentValues, null, null)
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && download.u().c(
                    "isMainFile",
                    false
                )
            ) {

                // The video or image collection is chosen only by whether download.R() contains
                // ".mp4".
                if (download.R().contains(".mp4")) {
                    // Sized for the four columns put below.
                    val values = ContentValues(4)
                    values.put(
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        generateFileName(download.J(), true)
                    )
                    values.put(
                        MediaStore.Files.FileColumns.TITLE,
                        generateFileName(download.J(), true)
                    )
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "video/mp4")
                    values.put(MediaStore.Files.FileColumns.DATA, download.R())
                    contentResolver?.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                } else {
                    val values = ContentValues(4)
                    values.put(
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        generateFileName(download.J(), false)
                    )
                    values.put(
                        MediaStore.Files.FileColumns.TITLE,
                        generateFileName(download.J(), false)
                    )
                    values.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/jpg")
                    values.put(MediaStore.Files.FileColumns.DATA, download.R())
                    contentResolver?.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                    )
                }
            }
            // The guid comes from download.v().u(), while pk below comes from download.u(). Both
            // default to "".
            val guid = download.v().u().g("guid", "")
            // An empty match list means this guid is not pending.
            val isFind = pendingGuids.filter {
                it == guid
            }
            // The success message is shown only when the guid is not in the pending list
            if (isFind.isEmpty()) {
                showMsg("دانلود با موفقیت انجام شد")
                pendingGuids.remove(guid)
            }

            // Runs for every completed main file, whether or not the message was shown.
            onSharePost?.invoke(download.u().g("pk", ""))
        }
    }


    override fun l(download: b) {}

    override fun d(
        download: b,
        downloadBlock: c,
        totalBlocks: Int
    ) {

    }

    override fun c(download: b, error: f_2, throwable: Throwable?) {
        Toast.makeText(context, "Download error: ${error.name}", Toast.LENGTH_SHORT).show()

    }


    override fun m(download: b) {}

    override fun b(
        download: b,
        etaInMilliSeconds: Long,
        downloadedBytesPerSecond: Long
    ) {
    }

    override fun y(download: b, waitingOnNetwork: Boolean) {}

    override fun o(download: b) {}

    override fun q(download: b) {}

    override fun a(
        download: b,
        downloadBlocks: List<c>,
        totalBlocks: Int
    ) {
        Log.d("onStarted", "onStarted ")
    }

    override fun u(download: b) {}
}
