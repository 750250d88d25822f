/*
 * One item of getFriendStatusMany, pairing a user id with that user's friendship status.
 */
package com.pritador.instalib.models

import com.pritador.instalib.models.queryhashmodels.FriendshipStatus

class FriendshipShowManyItemModel {
    var id: Long? = null
    var friendship: FriendshipStatus? = null
}
