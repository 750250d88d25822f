/*
 * Room stores each history entry as a row of download_history. Its id column is the parent key
 * that DownloadEntity.postId refers to in PostWithDownloadsEntityModel.
 */
package com.melvonex.saver.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One downloaded post in the history: what its row in the list shows, and the thumbnail's own
 * Fetch request. postId is the Instagram id ("0" for a profile picture).
 */
@Entity(tableName = "download_history")
class DownloadedPostEntityModel {
    /**
     * The field is named uid, but its column is id, the name the downloads relation joins on.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var uid: Int = 0
    /**
     * A String here, while DownloadEntity.postId is a Long holding this row's uid instead.
     */
    var postId: String? = null
    var type: String? = null
    var text: String? = null
    var username: String? = null
    var profilePicture: String? = null
    var thumbnailPath: String? = null
    var thumbnailFetchId: Int? = null
    var date: Long = 0
}
