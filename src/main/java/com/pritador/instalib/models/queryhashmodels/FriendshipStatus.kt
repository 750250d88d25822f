/*
 * Holds two nullable friendship flags: following and an outgoing request.
 */
package com.pritador.instalib.models.queryhashmodels

class FriendshipStatus {
    var following: Boolean? = null
    var outgoing_request: Boolean? = null
}
