/*
 * Saves a downloaded post and its files.
 */
package com.melvonex.saver.view.activities

import com.melvonex.saver.AppLocator
import com.melvonex.saver.models.DownloadEntity
import com.melvonex.saver.models.DownloadedPostEntityModel

class SaveDownloadsTask(
    private val downloadedPost: DownloadedPostEntityModel,
    private val downloads: ArrayList<DownloadEntity>
) {

    fun save() {
        // The post row is inserted first because the id it returns becomes the postId of every
        // download.
        val postId = AppLocator.getDatabase().downloadDao().insertDownloadedPostEntity(downloadedPost)
        // The passed download entities are changed in place before all of them are inserted in a
        // single call.
        downloads.forEach { download -> download.postId = postId }
        AppLocator.getDatabase().downloadDao().insertAllDownloads(downloads)
    }
}
