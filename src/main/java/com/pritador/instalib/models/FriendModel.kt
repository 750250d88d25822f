/*
 * Holds a user's profile: id, names, post and follow counts, and picture URLs.
 */
package com.pritador.instalib.models

/**
 * A user's profile with its counts and profile photos.
 */
class FriendModel {
    var pk: Long? = null
    var username: String? = null
    var full_name: String? = null
    var profile_pic_url: String? = null
    /**
     * One HD picture entry, plus a list of picture versions; each ProfilePicModel holds only a
     * URL.
     */
    var hd_profile_pic_url_info: ProfilePicModel? = null
    var hd_profile_pic_versions: List<ProfilePicModel>? = null
    var media_count: Int? = null
    var follower_count: Int? = null
    var following_count: Int? = null
}

class ProfilePicModel {
    var url: String? = null
}
