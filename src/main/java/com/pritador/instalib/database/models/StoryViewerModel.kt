/*
 * A row of story_viewers; its key makes each viewer count once per story.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity

/**
 * viewerUserId has seen the story storyId of the account ownerUserId.
 */
@Entity(tableName = "story_viewers", primaryKeys = ["storyId", "viewerUserId"])
class StoryViewerModel {
    var storyId: String = ""
    var viewerUserId: Long = 0
    /**
     * Repeats the story's owner, so the statistics can filter by account without joining stories.
     */
    var ownerUserId: Long = 0
}
