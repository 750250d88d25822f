/*
 * Wraps the profile answer of getFriendDetail.
 */
package com.pritador.instalib.models

class FriendDetailResponseModel {
    /**
     * Null when the answer carries no user.
     */
    var user: FriendModel? = null
}
