/*
 * Declares the library's entry point for profile, post and story lookups and for its local store
 * of accounts, users and story statistics. The lookups answer with LiveData. The blocking methods
 * return values directly. Story and statistics reads follow the default account, so their results
 * change when another account is made default.
 */
package com.pritador.instalib

import androidx.lifecycle.LiveData
import com.pritador.instalib.database.models.AppUserModel
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.database.models.EngagedUserModel
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.database.models.StoryModel
import com.pritador.instalib.database.models.StoryViewerWithMetadataModel
import com.pritador.instalib.database.models.UserStoryViewCountModel
import com.pritador.instalib.models.FeedModel
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.FriendDetailResponseModel
import com.pritador.instalib.models.FriendshipShowManyItemModel
import com.pritador.instalib.models.FriendshipShowResponseModel
import com.pritador.instalib.models.HighlightReelModel
import com.pritador.instalib.models.HightlightItemModel
import com.pritador.instalib.models.IGTVModel
import com.pritador.instalib.models.IGTVResposeModel
import com.pritador.instalib.models.StoryUserListResponseModel
import com.pritador.instalib.models.UnfollowResponseModel
import com.pritador.instalib.models.UserMediasResponseModel
import com.pritador.instalib.models.UserResponseModel
import com.pritador.instalib.models.UserStoryResponseModel
import com.pritador.instalib.models.UserTopSearchResponseModel

/**
 * The SDK's repository. LiveData methods answer later on the main thread; the others block and are
 * called off the main thread. The account is the default AppUserModel.
 */
interface IRepository {
    fun initSdk()
    fun refreshCookie(cookie: String)
    fun refreshCurrentUser()
    fun getCurrentUser(): LiveData<UserResponseModel>

    fun getFriendDetail(pk: Long?): LiveData<FriendDetailResponseModel>
    fun searchUsers(username: String?): LiveData<UserTopSearchResponseModel>
    fun friendshipShowAsync(pk: Long?): LiveData<FriendshipShowResponseModel>
    /**
     * Takes a list of user ids and answers with items that each pair an id with a friendship
     * status.
     */
    fun getFriendStatusMany(userIds: ArrayList<Long>): LiveData<List<FriendshipShowManyItemModel>>
    fun followUser(pk: Long?): LiveData<UnfollowResponseModel>
    fun unfollowUser(pk: Long?): LiveData<UnfollowResponseModel>

    /**
     * To page, pass the endCursor of the previous FeedModel as nextPageToken while its hasNextPage
     * is true.
     */
    fun getUserPosts(pk: Long?, nextPageToken: String?): LiveData<FeedModel>
    /**
     * Pages the same way, using the endCursor of the previous IGTVResposeModel.
     */
    fun getUserIgtvs(pk: Long?, nextMaxId: String?): LiveData<IGTVResposeModel>
    fun getUserHighlights(userId: Long?): LiveData<ArrayList<HighlightReelModel>>
    /**
     * Takes the id of a HighlightReelModel returned by getUserHighlights.
     */
    fun getUserHightlightedStories(highlightId: String?): LiveData<ArrayList<HightlightItemModel>>
    fun getUserStories(userId: Long?): LiveData<UserStoryResponseModel>
    fun getStoryUserList(): LiveData<StoryUserListResponseModel>
    fun getUserMediaDetailFromApi(pk: String?): LiveData<UserMediasResponseModel>
    fun getPostDetail(shortCode: String?): LiveData<FeedNodeModel>
    /**
     * Returns the node directly instead of through LiveData, so it blocks the caller; the result
     * may be null.
     */
    fun getPostDetailSync(shortCode: String?): FeedNodeModel?
    fun getIgtvDetail(shortCode: String?): LiveData<IGTVModel>
    /**
     * Blocking counterpart of getIgtvDetail; the result may be null.
     */
    fun getIgtvDetailSync(shortCode: String?): IGTVModel?

    fun getUserActiveStories(): LiveData<List<StoryModel>>
    fun getMostViewedStories(): LiveData<List<StoryModel>>
    fun getLeastViewedStories(): LiveData<List<StoryModel>>
    /**
     * storyId is a StoryModel.storyId. Each viewer comes with relation data, which is null when
     * none is stored.
     */
    fun getStoryViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>>
    fun getFollowerMostViewedCount(): LiveData<List<UserStoryViewCountModel>>
    fun getFollowerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>>
    /**
     * Lists viewers who are not among the stored followers, with their view counts.
     */
    fun getNotFolloweLeastViewedCount(): LiveData<List<UserStoryViewCountModel>>
    fun getUserDetails(pk: Long?): LiveData<EngagedUserWithMetadataModel>

    fun getAllUsers(): List<AppUserModel>
    /**
     * Call this before updateAppUser when another account becomes current, so that only the chosen
     * row ends up with isDefault true.
     */
    fun updateAllDefaultToFalse()
    fun updateAppUser(user: AppUserModel?)
    fun insertUser(user: InstaUserMetadataModel?)
    /**
     * Returns null when no relation of userId to the account is stored. insertUserEngagement then
     * adds one, and updateEngagedUser changes an existing one.
     */
    fun getEngagedUser(userId: Long?): EngagedUserModel?
    fun insertUserEngagement(user: EngagedUserModel)
    fun updateEngagedUser(user: EngagedUserModel)
    fun insertBookmarkedUser(user: EngagedUserBookmarkedModel)
    /**
     * Takes only a userId, with no owner account.
     */
    fun deleteBookmark(userId: Long?)
}
