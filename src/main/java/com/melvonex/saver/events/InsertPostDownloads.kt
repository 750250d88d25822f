/*
 * Stores a downloaded post before its downloads, so that each download row can carry the id
 * generated for the post.
 */
package com.melvonex.saver.events

import com.melvonex.saver.AppLocator
import com.melvonex.saver.models.DownloadEntity
import com.melvonex.saver.models.DownloadedPostEntityModel

class InsertPostDownloads constructor(
    private val model: DownloadedPostEntityModel,
    private val downloads: ArrayList<DownloadEntity>
) {

    fun insert() {
        val id = AppLocator.getDatabase().downloadDao().insertDownloadedPostEntity(model)
        // map is used only to set postId on each element in place.
        downloads.map {
            it.postId = id
        }
        AppLocator.getDatabase().downloadDao().insertAllDownloads(downloads)
    }
}
