/*
 * Stores the default account's stories, the viewers of each story and the account's followers, and
 * computes viewer statistics from these tables joined with user_metadata. Every read picks the
 * owner with a subquery for the row whose isDefault is 1, so switching the default account changes
 * every result. The reads return Room LiveData, which runs the query off the main thread and emits
 * again when a table it reads changes.
 */
package com.pritador.instalib.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pritador.instalib.database.models.FollowerModel
import com.pritador.instalib.database.models.StoryModel
import com.pritador.instalib.database.models.StoryViewerModel
import com.pritador.instalib.database.models.StoryViewerWithMetadataModel
import com.pritador.instalib.database.models.UserStoryViewCountModel

/**
 * The logged-in (default) account's stories, their viewers and its followers, and the statistics
 * computed from them.
 */
@Dao
interface StoryDao {
    /**
     * A row with the same storyId is replaced, so a new sync refreshes viewCount and the URLs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStory(story: StoryModel)

    /**
     * The key is storyId together with viewerUserId, so a viewer seen again on the same story
     * stays a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertViewers(viewers: List<StoryViewerModel>)

    /**
     * Call this before insertFollowers for the same owner, so users who stopped following are
     * removed and the table holds only the latest list.
     */
    @Query("DELETE FROM followers WHERE ownerUserId = :ownerUserId")
    fun deleteFollowers(ownerUserId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFollowers(followers: List<FollowerModel>)

    /**
     * now must use the same unit as expiringAt. A story with expiringAt 1000 is listed for now 999
     * but not for now 1000.
     */
    @Query("SELECT * FROM stories WHERE ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) AND expiringAt > :now ORDER BY takenAt DESC")
    fun getActiveStories(now: Long): LiveData<List<StoryModel>>

    @Query("SELECT * FROM stories WHERE ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) ORDER BY viewCount DESC, takenAt DESC")
    fun getMostViewedStories(): LiveData<List<StoryModel>>

    @Query("SELECT * FROM stories WHERE ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) ORDER BY viewCount ASC, takenAt DESC")
    fun getLeastViewedStories(): LiveData<List<StoryModel>>

    @Query(
        "SELECT m.*, e.ownerUserId AS engaged_ownerUserId, e.userId AS engaged_userId, " +
            "e.isYouFollowing AS engaged_isYouFollowing, e.likedPostsCount AS engaged_likedPostsCount, " +
            "e.commentedPostsCount AS engaged_commentedPostsCount " +
            "FROM story_viewers v JOIN user_metadata m ON m.userId = v.viewerUserId " +
            "LEFT JOIN engaged_users e ON e.userId = v.viewerUserId AND e.ownerUserId = v.ownerUserId " +
            "WHERE v.storyId = :storyId ORDER BY m.userName"
    )
    /**
     * The inner join leaves out viewers that have no user_metadata row. The engaged_ aliases fill
     * the embedded EngagedUserModel, which stays null when the left join finds no relation row.
     */
    fun getStoryViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>>

    /**
     * Each follower with the number of the account's stored stories the follower has viewed.
     */
    @Query(
        "SELECT m.userId, m.userName, m.profilePictureUrl, COUNT(v.storyId) AS views " +
            "FROM followers f JOIN user_metadata m ON m.userId = f.userId " +
            "LEFT JOIN story_viewers v ON v.viewerUserId = f.userId AND v.ownerUserId = f.ownerUserId " +
            "WHERE f.ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) " +
            "GROUP BY f.userId ORDER BY views DESC, m.userName"
    )
    /**
     * The left join keeps followers who viewed nothing, and COUNT(v.storyId) skips nulls. A
     * follower who saw 3 stored stories gets 3, and one who saw none gets 0. Expired stories still
     * count, because the viewers are not filtered by time.
     */
    fun getFollowerMostViewedCount(): LiveData<List<UserStoryViewCountModel>>

    @Query(
        "SELECT m.userId, m.userName, m.profilePictureUrl, COUNT(v.storyId) AS views " +
            "FROM followers f JOIN user_metadata m ON m.userId = f.userId " +
            "LEFT JOIN story_viewers v ON v.viewerUserId = f.userId AND v.ownerUserId = f.ownerUserId " +
            "WHERE f.ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) " +
            "GROUP BY f.userId ORDER BY views ASC, m.userName"
    )
    /**
     * Same counting as the most-viewed list, in ascending order, so followers with 0 views come
     * first; ties are sorted by userName.
     */
    fun getFollowerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>>

    /**
     * Viewers of the account's stories who do not follow it, with their number of viewed stories.
     */
    @Query(
        "SELECT m.userId, m.userName, m.profilePictureUrl, COUNT(v.storyId) AS views " +
            "FROM story_viewers v JOIN user_metadata m ON m.userId = v.viewerUserId " +
            "WHERE v.ownerUserId = (SELECT userId FROM app_users WHERE isDefault = 1 LIMIT 1) " +
            "AND v.viewerUserId NOT IN (SELECT userId FROM followers WHERE ownerUserId = v.ownerUserId) " +
            "GROUP BY v.viewerUserId ORDER BY views ASC, m.userName"
    )
    /**
     * Only viewers with at least one stored view appear, since the counting starts from
     * story_viewers. The NOT IN list is limited to followers of the same owner.
     */
    fun getNotFollowerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>>
}
