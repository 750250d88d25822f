/*
 * A row of stories, keyed by storyId.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * One of the logged-in account's own stories; type 1 is an image. viewCount is the number of its
 * viewers at the last sync.
 */
@Entity(tableName = "stories")
class StoryModel : Serializable {
    @PrimaryKey
    var storyId: String = ""
    /**
     * The StoryDao queries compare this with the default account's userId.
     */
    var ownerUserId: Long = 0
    var userId: Long? = null
    var type: Int? = null
    var sourceUrl: String? = null
    var thumbnailUrl: String? = null
    var takenAt: Long? = null
    /**
     * getActiveStories compares this with the caller's now.
     */
    var expiringAt: Long? = null
    /**
     * viewCount sets the order of the most-viewed and least-viewed lists.
     */
    var viewCount: Int? = null
}
