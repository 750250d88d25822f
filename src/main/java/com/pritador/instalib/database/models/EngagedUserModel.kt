/*
 * A row of engaged_users, one per owner and user because of the composite key.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity

/**
 * A user's relation to the account ownerUserId.
 */
@Entity(tableName = "engaged_users", primaryKeys = ["ownerUserId", "userId"])
class EngagedUserModel {
    /**
     * Both key columns are non-null and default to 0, because Room needs primary key columns that
     * cannot be null.
     */
    var ownerUserId: Long = 0
    var userId: Long = 0
    var isYouFollowing: Boolean = false
    var likedPostsCount: Int = 0
    var commentedPostsCount: Int = 0
}
