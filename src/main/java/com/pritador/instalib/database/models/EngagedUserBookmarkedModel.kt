/*
 * A row of bookmarked_users; the unique index on owner and user allows one bookmark per pair.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A user bookmarked by the account ownerUserId.
 */
@Entity(tableName = "bookmarked_users", indices = [Index(value = ["ownerUserId", "userId"], unique = true)])
class EngagedUserBookmarkedModel {
    /**
     * Room assigns rowId, so a second insert of the same pair meets the unique index instead.
     */
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0
    var userId: Long? = null
    var ownerUserId: Long? = null
}
