/*
 * The result row of the StoryDao count queries; its properties match the selected column names.
 */
package com.pritador.instalib.database.models

/**
 * A user and the number of the account's stories the user has viewed.
 */
class UserStoryViewCountModel {
    var userId: Long? = null
    var userName: String? = null
    var profilePictureUrl: String? = null
    /**
     * Filled from COUNT(v.storyId).
     */
    var views: Int? = null
}
