// Stands in for Fetch2 (com.tonyodev.fetch2), which is not served: a small downloader over OkHttp
// with only the members this app calls. Requests are kept in the table `requests` (FetchDatabase).
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2.database.FetchDatabase
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * Fetches each enqueued request into its file on up to downloadConcurrentLimit threads, and reports
 * every step to the listeners on the main thread.
 */
class Fetch private constructor(private val configuration: FetchConfiguration) {

    companion object Impl {
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = Fetch(fetchConfiguration)
    }

    private val database = FetchDatabase(configuration.context, configuration.namespace)
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit) { runnable ->
        Thread(runnable, "fetch-download").apply { isDaemon = true }
    }

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    fun removeListener(listener: FetchListener): Fetch {
        listeners.remove(listener)
        return this
    }

    /**
     * Stores each request (replacing a stored one with its id) and queues its download; func gets
     * every request with Error.NONE once they are stored.
     */
    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>? = null): Fetch {
        val downloads = requests.map {
            Download(it, Status.QUEUED, 0, -1, Error.NONE, configuration.autoRetryMaxAttempts, 0)
        }
        downloads.forEach { database.save(it) }
        mainHandler.post { func?.call(requests.map { it to Error.NONE }) }
        downloads.forEach { download ->
            notifyListeners { onAdded(download) }
            notifyListeners { onQueued(download, false) }
            executor.execute { fetch(download) }
        }
        return this
    }

    /** Removes the request's row and its file. */
    fun delete(id: Int): Fetch {
        val download = database.get(id) ?: return this
        database.delete(id)
        val uri = download.fileUri
        if (uri.scheme == "file") File(download.file).delete()
        else configuration.context.contentResolver.delete(uri, null, null)
        notifyListeners { onDeleted(download) }
        return this
    }

    private fun notifyListeners(event: FetchListener.() -> Unit) {
        mainHandler.post { listeners.forEach { it.event() } }
    }

    /**
     * Writes the response body into the file. A network or file failure is tried again while
     * attempts are left; an unsuccessful response or any other failure fails at once.
     */
    private fun fetch(queued: Download) {
        var download = queued
        while (true) {
            try {
                val call = configuration.httpDownloader.client.newCall(
                    okhttp3.Request.Builder().url(download.url).build()
                )
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        fail(download, Error.REQUEST_NOT_SUCCESSFUL, IOException("HTTP " + response.code))
                        return
                    }
                    val body = response.body!!
                    // Each attempt starts again at byte zero and rewrites the whole file, while
                    // Fetch2 can resume a partly written file.
                    download = download.with(status = Status.DOWNLOADING, downloaded = 0, total = body.contentLength())
                    database.save(download)
                    val started = download
                    // This stub always passes no download blocks and a count of 0, while Fetch2
                    // can split a file into parallel blocks and reports them here.
                    notifyListeners { onStarted(started, emptyList(), 0) }
                    openOutput(download).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8192)
                            var read = input.read(buffer)
                            while (read != -1) {
                                output.write(buffer, 0, read)
                                val lastProgress = download.progress
                                download = download.with(downloaded = download.downloaded + read)
                                if (download.progress != lastProgress) reportProgress(download)
                                read = input.read(buffer)
                            }
                        }
                    }
                }
                download = download.with(status = Status.COMPLETED, total = download.downloaded)
                database.save(download)
                val completed = download
                notifyListeners { onCompleted(completed) }
                return
            } catch (e: Exception) {
                if (e !is IOException) {
                    fail(download, Error.UNKNOWN, e)
                    return
                }
                if (download.autoRetryAttempts >= download.autoRetryMaxAttempts) {
                    fail(download, Error.UNKNOWN_IO_ERROR, e)
                    return
                }
                download = download.with(status = Status.QUEUED, autoRetryAttempts = download.autoRetryAttempts + 1)
                database.save(download)
            }
        }
    }

    private fun reportProgress(download: Download) {
        // The ETA and speed are always -1 and 0 in this stub, while Fetch2 passes its estimate of
        // the time left and of the bytes per second.
        notifyListeners { onProgress(download, -1, 0) }
    }

    private fun fail(download: Download, error: Error, throwable: Throwable) {
        val failed = download.with(status = Status.FAILED, error = error)
        database.save(failed)
        notifyListeners { onError(failed, error, throwable) }
    }

    private fun openOutput(download: Download): OutputStream {
        val uri = download.fileUri
        if (uri.scheme == "file") {
            val file = File(download.file)
            file.parentFile?.mkdirs()
            return file.outputStream()
        }
        return configuration.context.contentResolver.openOutputStream(uri, "w")
            ?: throw IOException("Cannot open $uri")
    }
}
