/*
 * Keeps user metadata, each user's relation to the default account and the bookmarks.
 */
package com.pritador.instalib.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.database.models.EngagedUserModel
import com.pritador.instalib.database.models.InstaUserMetadataModel

/**
 * Users, their relation to the logged-in (default) account and its bookmarks.
 */
@Dao
interface UserDao {
    /**
     * REPLACE on the unique userId index deletes the old row and inserts this one, so the latest
     * metadata wins and the row gets a new rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: InstaUserMetadataModel)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUsers(users: List<InstaUserMetadataModel>)

    @Query("SELECT * FROM user_metadata WHERE userId = :userId LIMIT 1")
    fun getUser(userId: Long?): InstaUserMetadataModel?

    @Query("SELECT * FROM engaged_users WHERE userId = :userId AND ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) LIMIT 1")
    fun getEngagedUser(userId: Long?): EngagedUserModel?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEngagedUser(user: EngagedUserModel)

    /**
     * Finds the row by ownerUserId and userId. With no such row nothing changes, so a new relation
     * has to go through insertEngagedUser.
     */
    @Update
    fun updateEngagedUser(user: EngagedUserModel)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBookmarkedUser(user: EngagedUserBookmarkedModel)

    /**
     * Removes this user's bookmark rows for every account, since ownerUserId is not part of the
     * condition.
     */
    @Query("DELETE FROM bookmarked_users WHERE userId = :userId")
    fun deleteBookmark(userId: Long?)
}
