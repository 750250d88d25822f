/*
 * Holds one highlight item with its media URLs, its times and, for a video, its length.
 */
package com.pritador.instalib.models

/**
 * One story item of a highlight reel.
 */
class HightlightItemModel {
    var __typename: String? = null
    var id: String? = null
    var isVideo: Boolean? = null
    var sourceUrl: String? = null
    var thumbnailUrl: String? = null
    var timestamp: Long? = null
    var expiryTimestamp: Long? = null
    /**
     * A Float, while StoryItemModel keeps its video length as a Double.
     */
    var videoDuration: Float? = null
}
