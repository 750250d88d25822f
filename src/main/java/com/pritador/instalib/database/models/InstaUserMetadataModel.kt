/*
 * A row of user_metadata, one per userId because of the unique index. Story viewers, followers and
 * bookmarks join to it through userId.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * What is kept of an Instagram user (viewers, followers, bookmarked and opened profiles).
 */
@Entity(tableName = "user_metadata", indices = [Index(value = ["userId"], unique = true)])
class InstaUserMetadataModel : Serializable {
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0
    var userId: Long? = null
    var userName: String? = null
    var fullName: String? = null
    var profilePictureUrl: String? = null
    @JvmField
    var isPrivate: Boolean? = null
    @JvmField
    var isVerified: Boolean? = null
}
