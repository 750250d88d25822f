/*
 * Room stores each downloaded file as a row of downloads. The postId index lets a post's files be
 * found without a full scan. postId matches the id column of download_history, per the relation in
 * PostWithDownloadsEntityModel.
 */
package com.melvonex.saver.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One downloaded file of a post: its source url, where it was saved (a content uri or a path),
 * its media type and its Fetch request. Its rows stay while the file does.
 */
@Entity(tableName = "downloads", indices = [Index("postId")])
class DownloadEntity {
    /**
     * Room assigns the id when a row with id 0 is inserted.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var postId: Long = 0
    var url: String? = null
    var sourcePath: String? = null
    var type: String? = null
    var fetchRequestId: Int? = null
}
