/*
 * Holds the answer of friendshipShowAsync. Both flags are nullable, so a missing value stays
 * distinct from false.
 */
package com.pritador.instalib.models

import java.io.Serializable

/**
 * The logged-in account's friendship with one user.
 */
class FriendshipShowResponseModel : Serializable {
    var following: Boolean? = null
    var outgoing_request: Boolean? = null
}
