/*
 * A row of followers, keyed by owner and follower so that each pair is stored once.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity

/**
 * userId follows the account ownerUserId (as of the last sync).
 */
@Entity(tableName = "followers", primaryKeys = ["ownerUserId", "userId"])
class FollowerModel {
    var ownerUserId: Long = 0
    var userId: Long = 0
}
