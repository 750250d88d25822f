/*
 * Holds the current-user answer: the user and a status string.
 */
package com.pritador.instalib.models

/**
 * The account the session cookie belongs to.
 */
class UserResponseModel {
    var user: UserShort? = null
    var status: String? = null
}
