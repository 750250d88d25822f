package com.melvonex.saver

import com.melvonex.saver.utils.FetchDownloadManager
import org.robolectric.RuntimeEnvironment

/** Empties the download history, which other test classes in this JVM share. */
internal fun clearDownloads() = db.openHelper.writableDatabase.run {
    execSQL("DELETE FROM downloads")
    execSQL("DELETE FROM download_history")
}

internal fun downloadedUrls(): List<String> =
    db.openHelper.readableDatabase.query("SELECT url FROM downloads").use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

/** The media urls of the main files whose downloads complete from now on (FetchDownloadManager's callback). */
internal fun completedDownloads(): MutableList<String> = mutableListOf<String>().also { done ->
    val app = RuntimeEnvironment.getApplication()
    FetchDownloadManager.shared.init(app, app.contentResolver) { done += it }
}
