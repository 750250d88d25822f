/*
 * Holds one story or media item: its times, its viewer count, and its image candidates or video
 * versions.
 */
package com.pritador.instalib.models

/**
 * One story (or media) item; media_type 1 is an image, 2 a video.
 */
class StoryItemModel {
    var pk: Long? = null
    var media_type: Int? = null
    var taken_at: Long? = null
    var expiring_at: Long? = null
    /**
     * An image comes as a list of candidate URLs inside ImageVersionsModel, while a video comes as
     * a list of MediaVersionModel directly.
     */
    var image_versions2: ImageVersionsModel? = null
    var video_versions: List<MediaVersionModel>? = null
    var video_duration: Double? = null
    var viewer_count: Int? = null
    var user: UserShort? = null
}

class ImageVersionsModel {
    var candidates: List<MediaVersionModel>? = null
}

class MediaVersionModel {
    var url: String? = null
}
