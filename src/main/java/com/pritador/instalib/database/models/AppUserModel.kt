/*
 * A row of app_users: one account with its session cookie, at most one row per userId because of
 * the unique index.
 */
package com.pritador.instalib.database.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An account logged in on this device with its session cookie. The default one is the current
 * account; with no default nobody is logged in.
 */
@Entity(tableName = "app_users", indices = [Index(value = ["userId"], unique = true)])
class AppUserModel {
    /**
     * Leaving 0 lets Room assign the next uid on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var uid: Long = 0
    var userId: Long? = null
    var userName: String? = null
    var fullName: String? = null
    var profilePictureUrl: String? = null
    var cookie: String? = null
    /**
     * The queries take the first row with this flag set as the current account.
     */
    var isDefault: Boolean = false
}
