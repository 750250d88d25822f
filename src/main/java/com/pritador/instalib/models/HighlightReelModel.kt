/*
 * Holds one highlight reel. Its id is the value that getUserHightlightedStories takes.
 */
package com.pritador.instalib.models

import java.io.Serializable

/**
 * One highlight reel of a user's profile (its items are read by id).
 */
class HighlightReelModel : Serializable {
    var id: String? = null
    var title: String? = null
    var croppedThumbnailUrl: String? = null
}
