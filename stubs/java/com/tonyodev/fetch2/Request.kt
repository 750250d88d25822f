// Stands in for Fetch2 (com.tonyodev.fetch2), which is not served: the request, the download and
// the values they carry, with only the members this app calls.
package com.tonyodev.fetch2

import android.net.Uri
import java.io.File

/**
 * A file to fetch from url into file: a path, or a content uri's text. Its id is derived from
 * both, so enqueueing the same url into the same file again replaces the earlier request.
 */
class Request(val url: String, val file: String) {
    var id: Int = (url + "\n" + file).hashCode()
        internal set
    var extras: Extras = Extras(emptyMap())
}

/** String values attached to a request and handed back with its download. */
class Extras(internal val map: Map<String, String>) {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = map[key]?.toBoolean() ?: defaultValue
    fun getString(key: String, defaultValue: String): String = map[key] ?: defaultValue
}

/** A snapshot of one request's state, as the listeners receive it. */
class Download internal constructor(
    val request: Request,
    val status: Status,
    internal val downloaded: Long,
    internal val total: Long,
    internal val error: Error,
    internal val autoRetryMaxAttempts: Int,
    internal val autoRetryAttempts: Int
) {
    val url: String get() = request.url
    val file: String get() = request.file
    val extras: Extras get() = request.extras

    /** The file as a uri: a content uri as it is, a path as a file uri. */
    val fileUri: Uri
        get() = Uri.parse(file).takeIf { it.scheme != null } ?: Uri.fromFile(File(file))

    /** Percent written, or -1 while the size is unknown. */
    val progress: Int get() = if (total > 0) (downloaded * 100 / total).toInt() else -1

    internal fun with(
        status: Status = this.status,
        downloaded: Long = this.downloaded,
        total: Long = this.total,
        error: Error = this.error,
        autoRetryAttempts: Int = this.autoRetryAttempts
    ) = Download(request, status, downloaded, total, error, autoRetryMaxAttempts, autoRetryAttempts)
}

/** The stand-in fetches each file in one piece, so it reports no blocks. */
interface DownloadBlock

/**
 * Fetch2 has more states, such as PAUSED, CANCELLED and REMOVED, but this stub has only these
 * four.
 */
enum class Status(val value: Int) {
    QUEUED(1), DOWNLOADING(2), COMPLETED(3), FAILED(4);

    internal companion object {
        fun of(value: Int) = values().first { it.value == value }
    }
}

/**
 * Fetch2 defines many more errors than these four.
 */
enum class Error(val value: Int) {
    NONE(0), REQUEST_NOT_SUCCESSFUL(1), UNKNOWN_IO_ERROR(2), UNKNOWN(3);

    internal companion object {
        fun of(value: Int) = values().first { it.value == value }
    }
}

/** What enqueueing a request whose id is already stored does: the stand-in replaces it. */
enum class EnqueueAction(val value: Int) {
    /**
     * Fetch2 also has actions such as DO_NOT_ENQUEUE_IF_EXISTING, but this stub has only
     * REPLACE_EXISTING.
     */
    REPLACE_EXISTING(0)
}
