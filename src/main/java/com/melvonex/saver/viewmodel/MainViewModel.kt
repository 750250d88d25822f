/*
 * ViewModel that hands screens LiveData or direct results from the repository returned by
 * InstalibSDK.getRepository, covering stories, posts, Igtv items, highlights, search, follow
 * actions and view statistics. Nearly every method is a one-line pass-through, so threading and
 * caching belong to the repository. Only login and search history do work here: login stores the
 * cookie in AppStorage before use, and search history is read and written through the Room
 * database on GlobalScope coroutines.
 */
package com.melvonex.saver.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.melvonex.saver.AppLocator
import com.melvonex.saver.models.SearchHistoryEntityModel
import com.pritador.instalib.IRepository
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.AppUserModel
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * user supplies the userId that filters search history; a null user yields an empty history.
 */
class MainViewModel(private val user: AppUserModel?) : ViewModel() {

    /**
     * Fetched once per ViewModel, and every call below goes through this instance.
     */
    private val repository: IRepository = InstalibSDK.getRepository()

    fun getUserStories(userId: Long?): LiveData<UserStoryResponseModel> {
        return repository.getUserStories(userId)
    }

    /**
     * Saves the cookie under "instaCookie" so it outlives the process, passes it to the
     * repository, and only then asks for the current user, so that request comes after the
     * refresh.
     */
    fun loginWithCookie(cookie: String): LiveData<UserResponseModel> {
        AppLocator.getAppStorage().storeString("instaCookie", cookie)
        repository.refreshCookie(cookie)
        return repository.getCurrentUser()
    }

    /**
     * The Sync variants return the value directly rather than LiveData, so the caller waits until
     * the repository answers.
     */
    fun getIgtvDetailSync(shortCode: String?): IGTVModel? {
        return repository.getIgtvDetailSync(shortCode)
    }

    fun getUserIgtvs(pk: Long?, nextMaxId: String?): LiveData<IGTVResposeModel> {
        return repository.getUserIgtvs(pk, nextMaxId)
    }

    fun getUserPosts(pk: Long?, nextPageToken: String?): LiveData<FeedModel> {
        return repository.getUserPosts(pk, nextPageToken)
    }

    fun getUserHighlights(userId: Long?): LiveData<ArrayList<HighlightReelModel>> {
        return repository.getUserHighlights(userId)
    }

    fun getUserHightlightedStories(highlightId: String?): LiveData<ArrayList<HightlightItemModel>> {
        return repository.getUserHightlightedStories(highlightId)
    }

    fun getIgtvDetail(shortCode: String?): LiveData<IGTVModel> {
        return repository.getIgtvDetail(shortCode)
    }

    fun searchUsers(username: String?): LiveData<UserTopSearchResponseModel>{
        return repository.searchUsers(username)
    }

    fun followUser(pk: Long?): LiveData<UnfollowResponseModel>{
        return repository.followUser(pk)
    }

    fun unfollowUser(pk: Long?): LiveData<UnfollowResponseModel>{
        return repository.unfollowUser(pk)
    }

    fun getFriendshipShow(pk: Long?): LiveData<FriendshipShowResponseModel>{
        // Delegates to friendshipShowAsync; the names differ but the call is direct.
        return repository.friendshipShowAsync(pk)
    }

    fun getCurrentUser(): LiveData<UserResponseModel>?{
        return repository.getCurrentUser()
    }

    /**
     * These view-count getters return the repository's LiveData as is, with no filtering or
     * sorting done here.
     */
    fun getFollowerLeastViewed(): LiveData<List<UserStoryViewCountModel>>{
        return repository.getFollowerLeastViewedCount()
    }
    fun getNotFollowedLeastViewed(): LiveData<List<UserStoryViewCountModel>>{
        return repository.getNotFolloweLeastViewedCount()
    }
    fun getFollowerMostViewed(): LiveData<List<UserStoryViewCountModel>>{
        return repository.getFollowerMostViewedCount()
    }
    fun getUserActiveStories(): LiveData<List<StoryModel>>{
        return repository.getUserActiveStories()
    }
    fun getPostDetailSync(shortCode: String?): FeedNodeModel?{
        return repository.getPostDetailSync(shortCode)
    }
    fun getLeastViewedStories(): LiveData<List<StoryModel>>{
        return repository.getLeastViewedStories()
    }
    fun getMostViewedStories(): LiveData<List<StoryModel>>{
        return repository.getMostViewedStories()
    }
    fun getFriendDetail(pk: Long?): LiveData<FriendDetailResponseModel>{
        return repository.getFriendDetail(pk)
    }

    fun getUserDetails(pk: Long?): LiveData<EngagedUserWithMetadataModel>{
        return repository.getUserDetails(pk)
    }
    fun getStoryViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>>{
        return repository.getStoryViewers(storyId)
    }
    /**
     * Asks for the friendship status of all given ids in one repository call rather than one call
     * per user.
     */
    fun getFriendStatusMany(userIds: ArrayList<Long>): LiveData<List<FriendshipShowManyItemModel>>{
        return repository.getFriendStatusMany(userIds)
    }

    /**
     * Unlike the other detail getters, this calls getUserMediaDetailFromApi and takes the key as a
     * String.
     */
    fun getUserMediaDetail(pk: String?): LiveData<UserMediasResponseModel>{
        return repository.getUserMediaDetailFromApi(pk)
    }

    fun getPostDetail(shortCode: String?): LiveData<FeedNodeModel>{
        return repository.getPostDetail(shortCode)
    }

    /**
     * Fire-and-forget: the insert runs on GlobalScope's default dispatcher, off the main thread as
     * Room requires, and is not cancelled when this ViewModel is cleared; callers get no
     * completion signal.
     */
    fun saveUserSearchHistory(history: SearchHistoryEntityModel) {
        GlobalScope.launch {
            AppLocator.getDatabase().searchHistoryDao().insertSearchHistory(history)
        }
    }

    /**
     * Returns an empty LiveData at once; observers receive the list only when the background query
     * posts it.
     */
    fun getSearchHistoryList(): LiveData<MutableList<SearchHistoryEntityModel>>{
        val liveData = MutableLiveData<MutableList<SearchHistoryEntityModel>>()
        GlobalScope.launch {
            val resultList: MutableList<SearchHistoryEntityModel> = AppLocator.getDatabase().searchHistoryDao().getSearchHistory(user?.userId)
            // postValue may be called from any thread, so switching to IO here changes only where
            // the post is issued.
            withContext(Dispatchers.IO) {
                liveData.postValue(resultList)
            }
        }
        return liveData
    }

    fun getStoryUserList(): LiveData<StoryUserListResponseModel>{
        return repository.getStoryUserList()
    }
}
