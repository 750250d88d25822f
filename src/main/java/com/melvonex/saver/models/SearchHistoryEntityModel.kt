/*
 * Room keys search_history on the pair (pk, user_id), so the same searched user can appear once in
 * the history of each logged-in account.
 */
package com.melvonex.saver.models

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A user searched for: userId is that user's pk, ownerUserId (column user_id) the logged-in
 * account whose history it is. Searching the same user again replaces the row.
 */
@Entity(tableName = "search_history", primaryKeys = ["pk", "user_id"])
class SearchHistoryEntityModel {
    /**
     * The column pk holds userId, not the id of the account that owns the row.
     */
    @ColumnInfo(name = "pk")
    var userId: Long = 0
    @ColumnInfo(name = "user_id")
    var ownerUserId: Long = 0
    var fullName: String? = null
    var userName: String? = null
    var profilePictureUrl: String? = null
    var isBlockCheckSearch: Boolean = false
}
