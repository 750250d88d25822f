/*
 * Holds the story tray answer: a list of items, each of which wraps one user.
 */
package com.pritador.instalib.models

/**
 * The story tray: the followed users that have stories.
 */
class StoryUserListResponseModel {
    var tray: List<StoryTrayItemModel>? = null
}

class StoryTrayItemModel {
    var user: UserShort? = null
}
