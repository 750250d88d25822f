package com.pritador.instalib.models

/**
 * A user as the API lists it (search, story tray, viewers, followers).
 */
data class UserShort(
    var username: String? = null,
    var profile_pic_id: String? = null,
    var profile_pic_url: String? = null,
    var is_private: Boolean? = null,
    var is_verified: Boolean? = null,
    var pk: Long? = null,
    var full_name: String? = null,
    var has_anonymous_profile_picture: Boolean? = null,
    var is_favorite: Boolean? = null,
    var latest_reel_media: Long? = null
)
