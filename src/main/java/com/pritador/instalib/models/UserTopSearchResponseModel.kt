/*
 * Holds a top-search answer: result items, each of which wraps one user.
 */
package com.pritador.instalib.models

class UserTopSearchResponseModel {
    var users: List<UserTopSearchItemModel>? = null
}

class UserTopSearchItemModel {
    var user: UserShort? = null
}
