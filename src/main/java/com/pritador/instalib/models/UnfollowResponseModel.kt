/*
 * Holds the follow or unfollow answer: a status string and the friendship flags that result.
 */
package com.pritador.instalib.models

import com.pritador.instalib.models.queryhashmodels.FriendshipStatus

/**
 * The answer to follow and unfollow: the new friendship.
 */
class UnfollowResponseModel {
    var status: String? = null
    var friendship_status: FriendshipStatus? = null
}
