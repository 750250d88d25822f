/*
 * Holds a user's reel answer as a nullable list of story items.
 */
package com.pritador.instalib.models

/**
 * A user's story reel.
 */
class UserStoryResponseModel {
    var items: ArrayList<StoryItemModel>? = null
}
