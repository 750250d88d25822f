package com.melvonex.saver.models

import androidx.room.Embedded
import androidx.room.Relation

/** A history post with its downloaded files. */
class PostWithDownloadsEntityModel(
    @Embedded val post: DownloadedPostEntityModel,
    @Relation(parentColumn = "id", entityColumn = "postId")
    val downloads: MutableList<DownloadEntity>
)
