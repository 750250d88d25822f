/*
 * Connects an Instagram HTTP API and the local InstaLibDatabase behind IRepository. Each remote
 * read creates a MutableLiveData, enqueues a Retrofit call whose callback runs on the main thread,
 * and sets either the body or a model built from the GraphQL JSON. The Sync variants run the same
 * callbacks on the caller's thread and return what they post. initSdk syncs the default app user's
 * stories, all viewer pages and all follower pages into the database, throttled by timestamps in
 * shared preferences. The statistics getters read back what that sync stored. Every request reads
 * the shared cookie field, so it must be set before calls that need a session.
 */
package com.pritador.instalib.repositories

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.pritador.instalib.IRepository
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.InstaLibDatabase
import com.pritador.instalib.database.models.AppUserModel
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.database.models.EngagedUserModel
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
import com.pritador.instalib.database.models.FollowerModel
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.database.models.StoryModel
import com.pritador.instalib.database.models.StoryViewerModel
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
import com.pritador.instalib.models.MediaLikersResponseModel
import com.pritador.instalib.models.StoryUserListResponseModel
import com.pritador.instalib.models.UnfollowResponseModel
import com.pritador.instalib.models.UserMediasResponseModel
import com.pritador.instalib.models.UserResponseModel
import com.pritador.instalib.models.UserShort
import com.pritador.instalib.models.UserStoryResponseModel
import com.pritador.instalib.models.UserTopSearchResponseModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * The SDK's repository: Instagram through Retrofit at the base URL setting `instalib.baseUrl`,
 * sending the session cookie, and the statistics kept in InstaLibDatabase for the default
 * (logged-in) AppUserModel.
 */
class StatisticsRepository(application: Application, private val database: InstaLibDatabase) : IRepository {

    /**
     * The four query names are the first argument to api.graphql. Each one picks the response
     * shape that one of the JSON callbacks below walks.
     */
    companion object {
        const val FEED_QUERY_HASH = "user_feed"
        const val IGTV_QUERY_HASH = "user_igtv"
        const val HIGHLIGHT_REELS_QUERY_HASH = "highlight_reels"
        const val REELS_MEDIA_QUERY_HASH = "reels_media"
        /**
         * Sent as "first" in pageVariables, so each posts or IGTV page asks for 12 nodes.
         */
        private const val PAGE_SIZE = 12
    }

    /**
     * The Cookie header of every request; empty until refreshCookie or the default user sets it.
     */
    @Volatile
    private var cookie: String = ""

    /**
     * Last refresh times (millis) of the sync, per account.
     */
    private val syncPreferences = application.getSharedPreferences("instalib_sync", Context.MODE_PRIVATE)

    /**
     * Used by the Retrofit callbackExecutor to move each enqueued callback onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The base URL comes from the instalib.baseUrl system property, with a fallback default. The
     * interceptor reads the cookie field on every request, not once at build time, so a later
     * refreshCookie applies to all later calls. It sets the header even when the cookie is still
     * empty.
     */
    private val api: InstagramApi = Retrofit.Builder()
        .baseUrl(System.getProperty("instalib.baseUrl", "https://i.instagram.com/"))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Cookie", cookie).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        // Callbacks set LiveData values, so they run on the main thread.
        .callbackExecutor { mainHandler.post(it) }
        .build()
        .create(InstagramApi::class.java)

    override fun refreshCookie(cookie: String) {
        this.cookie = cookie
    }

    /**
     * Takes the cookie of the default (current) account.
     */
    override fun refreshCurrentUser() {
        // With no default user, or a default user without a cookie, the current cookie stays as it
        // is.
        database.appUserDao().getDefaultUser()?.cookie?.let { cookie = it }
    }

    /**
     * When an account is logged in, stores its own stories with their viewers and its followers,
     * each at most once per refresh interval of InstalibSDK. Not logged in, it asks nothing.
     */
    override fun initSdk() {
        // Returns before any request when no account is marked default. The user id also
        // namespaces both preference keys, so each account is throttled separately.
        val userId = database.appUserDao().getDefaultUser()?.userId ?: return
        // Loads the default user's cookie before the blocking requests below use it.
        refreshCurrentUser()
        // The && short-circuits, so no request is made when the refresh is not due. The time is
        // stored only when refreshStories returns true, so a failed run is retried on the next
        // initSdk. Both refreshes block on network and database work, so initSdk must not run on
        // the main thread.
        if (isRefreshDue("stories_$userId", InstalibSDK.storyRefreshIntervalAsMinute) && refreshStories(userId)) {
            syncPreferences.edit().putLong("stories_$userId", System.currentTimeMillis()).apply()
        }
        // Followers are throttled separately from stories, so one can be due while the other is
        // not.
        if (isRefreshDue("followers_$userId", InstalibSDK.followerRefreshIntervalAsMinute) && refreshFollowers(userId)) {
            syncPreferences.edit().putLong("followers_$userId", System.currentTimeMillis()).apply()
        }
    }

    /**
     * A key never written reads as 0, so the first call is always due. With a 60 minute interval
     * the threshold is 3,600,000 ms: a refresh stored 59 minutes ago is skipped, and one stored 61
     * minutes ago runs again. An interval of 0 is always due.
     */
    private fun isRefreshDue(key: String, intervalAsMinute: Int): Boolean =
        System.currentTimeMillis() - syncPreferences.getLong(key, 0) >= intervalAsMinute * 60_000L

    /**
     * The account's stories and every page of each story's viewers. False when a request fails.
     */
    private fun refreshStories(ownerUserId: Long): Boolean {
        try {
            // execute() blocks this thread. A non-success answer has a null body, and a body
            // without items also ends the sync with false.
            val items = api.getUserStories(ownerUserId).execute().body()?.items ?: return false
            for (item in items) {
                // Items without a pk are skipped and never stored.
                val storyId = item.pk?.toString() ?: continue
                // Fetches all viewer pages before anything for this story is written. A failure
                // here returns false, but stories already committed in earlier iterations stay in
                // the database.
                val viewers = readAllPages { api.getStoryViewers(storyId, it) } ?: return false
                val story = StoryModel()
                story.storyId = storyId
                story.ownerUserId = ownerUserId
                // Falls back to the owner when the item has no user.
                story.userId = item.user?.pk ?: ownerUserId
                story.type = item.media_type
                story.thumbnailUrl = item.image_versions2?.candidates?.firstOrNull()?.url
                // media_type 1 reuses the first image candidate as the source. Any other type
                // takes the first video_versions URL, which is null when there are none.
                story.sourceUrl = if (item.media_type == 1) story.thumbnailUrl else item.video_versions?.firstOrNull()?.url
                story.takenAt = item.taken_at
                story.expiringAt = item.expiring_at
                // The server's viewer_count is preferred; only without one does the story count
                // the viewers fetched, e.g. 37 users over several pages gives 37.
                story.viewCount = item.viewer_count ?: viewers.size
                // Viewer metadata, viewer rows and the story row are committed together, so a
                // story is never stored without its viewers.
                database.runInTransaction(Runnable {
                    database.userDao().insertUsers(viewers.map { toMetadata(it) })
                    // Viewers without a pk get a metadata row from toMetadata but no
                    // StoryViewerModel row.
                    database.storyDao().insertViewers(viewers.mapNotNull { viewer ->
                        viewer.pk?.let {
                            StoryViewerModel().apply {
                                this.storyId = storyId
                                this.viewerUserId = it
                                this.ownerUserId = ownerUserId
                            }
                        }
                    })
                    database.storyDao().insertStory(story)
                })
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Every page of the account's followers, replacing the stored ones. False when a request fails.
     */
    private fun refreshFollowers(ownerUserId: Long): Boolean {
        try {
            // All pages are read before the database is touched, so a failed request leaves the
            // stored followers unchanged.
            val followers = readAllPages { api.getFollowers(ownerUserId, it) } ?: return false
            database.runInTransaction(Runnable {
                database.userDao().insertUsers(followers.map { toMetadata(it) })
                // Deleting first in the same transaction makes the table hold exactly the latest
                // list, so accounts that stopped following disappear.
                database.storyDao().deleteFollowers(ownerUserId)
                database.storyDao().insertFollowers(followers.mapNotNull { follower ->
                    follower.pk?.let {
                        FollowerModel().apply {
                            this.ownerUserId = ownerUserId
                            this.userId = it
                        }
                    }
                })
            })
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * The users of every page, read by next_max_id; null when a request fails.
     */
    private fun readAllPages(page: (String?) -> Call<UserListPageModel>): List<UserShort>? {
        // Follows next_max_id until it is null or empty. For example, pages answering "a", then
        // "b", then null take three requests, passing null, "a" and "b" as maxId. A page with null
        // users adds nothing but still advances the cursor. Any page with a null body discards all
        // users collected so far.
        val users = ArrayList<UserShort>()
        var maxId: String? = null
        do {
            val body = page(maxId).execute().body() ?: return null
            body.users?.let { users.addAll(it) }
            maxId = body.next_max_id
        } while (!maxId.isNullOrEmpty())
        return users
    }

    /**
     * Copies only the six profile fields that InstaUserMetadataModel keeps from the API user.
     */
    private fun toMetadata(user: UserShort) = InstaUserMetadataModel().apply {
        userId = user.pk
        userName = user.username
        fullName = user.full_name
        profilePictureUrl = user.profile_pic_url
        isPrivate = user.is_private
        isVerified = user.is_verified
    }

    /**
     * Records the session's account as the default app user (with the cookie in use) before the
     * observers get the answer.
     */
    override fun getCurrentUser(): LiveData<UserResponseModel> {
        val result = MutableLiveData<UserResponseModel>()
        // The enqueued callback runs on the main thread because of the callbackExecutor.
        api.getCurrentUser().enqueue(object : Callback<UserResponseModel> {
            override fun onFailure(call: Call<UserResponseModel>, t: Throwable) {
                UserCallback(result).onFailure(call, t)
            }

            override fun onResponse(call: Call<UserResponseModel>, response: Response<UserResponseModel>) {
                val user = response.body()?.user
                // Read on the main thread when the answer arrives and handed to the coroutine, so
                // a refreshCookie call during the database write does not change what is stored.
                val usedCookie = cookie
                // The database write runs on IO. Switching back to Main before delivering means
                // observers see the answer only after the app user row is written.
                GlobalScope.launch(Dispatchers.IO) {
                    // A missing user or pk skips the record, but the response is still delivered,
                    // and UserCallback sets a null body in that case.
                    if (user?.pk != null) {
                        recordAppUser(user, usedCookie)
                    }
                    withContext(Dispatchers.Main) {
                        UserCallback(result).onResponse(call, response)
                    }
                }
            }
        })
        return result
    }

    private fun recordAppUser(user: UserShort, cookie: String) {
        val dao = database.appUserDao()
        database.runInTransaction(Runnable {
            // Reusing an existing row keeps its uid, so the uid check below updates it instead of
            // inserting a duplicate.
            val appUser = dao.getUser(user.pk) ?: AppUserModel()
            appUser.userId = user.pk
            appUser.userName = user.username
            appUser.fullName = user.full_name
            appUser.profilePictureUrl = user.profile_pic_url
            appUser.cookie = cookie
            appUser.isDefault = true
            // The other rows' default flags are cleared inside the same transaction before this
            // row is written with isDefault true. After that, getDefaultUser in initSdk and
            // refreshCurrentUser finds this account.
            dao.updateAllDefaultToFalse()
            // A uid of 0 marks a row not yet in the database, which is inserted; any other uid is
            // updated.
            if (appUser.uid == 0L) dao.insert(appUser) else dao.update(appUser)
        })
    }

    override fun getFriendDetail(pk: Long?): LiveData<FriendDetailResponseModel> {
        val result = MutableLiveData<FriendDetailResponseModel>()
        api.getUserInfo(pk).enqueue(UserDetailCallback(result))
        return result
    }

    override fun searchUsers(username: String?): LiveData<UserTopSearchResponseModel> {
        val result = MutableLiveData<UserTopSearchResponseModel>()
        api.searchUsers(username).enqueue(UserTopSearchCallback(result))
        return result
    }

    override fun friendshipShowAsync(pk: Long?): LiveData<FriendshipShowResponseModel> {
        val result = MutableLiveData<FriendshipShowResponseModel>()
        api.friendshipShow(pk).enqueue(FriendshipCallback(result))
        return result
    }

    override fun getFriendStatusMany(userIds: ArrayList<Long>): LiveData<List<FriendshipShowManyItemModel>> {
        val result = MutableLiveData<List<FriendshipShowManyItemModel>>()
        // Ids are sent as one comma-separated string, e.g. [1, 2, 3] becomes "1,2,3". The callback
        // also gets the list it was built from.
        api.friendshipShowMany(userIds.joinToString(",")).enqueue(FriendshipStatusesCallback(userIds, result))
        return result
    }

    override fun followUser(pk: Long?): LiveData<UnfollowResponseModel> {
        val result = MutableLiveData<UnfollowResponseModel>()
        // Follow and unfollow share UnfollowCallback, so both deliver an UnfollowResponseModel.
        api.follow(pk).enqueue(UnfollowCallback(result))
        return result
    }

    override fun unfollowUser(pk: Long?): LiveData<UnfollowResponseModel> {
        val result = MutableLiveData<UnfollowResponseModel>()
        api.unfollow(pk).enqueue(UnfollowCallback(result))
        return result
    }

    /**
     * An empty or null token asks for the first page.
     */
    override fun getUserPosts(pk: Long?, nextPageToken: String?): LiveData<FeedModel> {
        val result = MutableLiveData<FeedModel>()
        // The cursor goes out as "after", and FeedCallback reads the next one from end_cursor.
        api.graphql(FEED_QUERY_HASH, pageVariables(pk, nextPageToken)).enqueue(FeedCallback(result))
        return result
    }

    override fun getUserIgtvs(pk: Long?, nextMaxId: String?): LiveData<IGTVResposeModel> {
        val result = MutableLiveData<IGTVResposeModel>()
        api.graphql(IGTV_QUERY_HASH, pageVariables(pk, nextMaxId)).enqueue(IgtvCallback(result))
        return result
    }

    /**
     * For pk 42 and a null cursor this gives {"id":"42","first":12,"after":""}. Null and "" both
     * become an empty "after", which is why either asks for the first page.
     */
    private fun pageVariables(pk: Long?, cursor: String?) =
        JSONObject().put("id", pk.toString()).put("first", PAGE_SIZE).put("after", cursor ?: "").toString()

    override fun getUserHighlights(userId: Long?): LiveData<ArrayList<HighlightReelModel>> {
        val result = MutableLiveData<ArrayList<HighlightReelModel>>()
        // For userId 7 the variables are {"user_id":"7"}, with the id sent as a string.
        val variables = JSONObject().put("user_id", userId.toString())
        api.graphql(HIGHLIGHT_REELS_QUERY_HASH, variables.toString()).enqueue(HighlightReelsCallback(result))
        return result
    }

    override fun getUserHightlightedStories(highlightId: String?): LiveData<ArrayList<HightlightItemModel>> {
        val result = MutableLiveData<ArrayList<HightlightItemModel>>()
        // A single id is wrapped in a one-element array, as in {"highlight_reel_ids":["id"]}, and
        // HighlightsCallback flattens the items of every reel returned.
        val variables = JSONObject().put("highlight_reel_ids", JSONArray().put(highlightId))
        api.graphql(REELS_MEDIA_QUERY_HASH, variables.toString()).enqueue(HighlightsCallback(result))
        return result
    }

    override fun getUserStories(userId: Long?): LiveData<UserStoryResponseModel> {
        val result = MutableLiveData<UserStoryResponseModel>()
        api.getUserStories(userId).enqueue(UserStoryCallback(result))
        return result
    }

    override fun getStoryUserList(): LiveData<StoryUserListResponseModel> {
        val result = MutableLiveData<StoryUserListResponseModel>()
        api.getStoryTray().enqueue(ResponseBodyCallback(result))
        return result
    }

    override fun getUserMediaDetailFromApi(pk: String?): LiveData<UserMediasResponseModel> {
        val result = MutableLiveData<UserMediasResponseModel>()
        api.getMediaInfo(pk).enqueue(ResponseBodyCallback(result))
        return result
    }

    override fun getPostDetail(shortCode: String?): LiveData<FeedNodeModel> {
        val result = MutableLiveData<FeedNodeModel>()
        api.getPostByShortcode(shortCode).enqueue(PostDetailCallback(result))
        return result
    }

    /**
     * Blocks the calling thread on the same shortcode request as getPostDetail and returns the
     * model instead of a LiveData.
     */
    override fun getPostDetailSync(shortCode: String?): FeedNodeModel? =
        executeSync<FeedNodeModel>(api.getPostByShortcode(shortCode)) { PostDetailCallback(it) }

    override fun getIgtvDetail(shortCode: String?): LiveData<IGTVModel> {
        val result = MutableLiveData<IGTVModel>()
        api.getPostByShortcode(shortCode).enqueue(IgtvDetailCallback(result))
        return result
    }

    override fun getIgtvDetailSync(shortCode: String?): IGTVModel? =
        executeSync<IGTVModel>(api.getPostByShortcode(shortCode)) { IgtvDetailCallback(it) }

    /**
     * Runs the call on this thread and returns what the callback posts (null when it posts
     * nothing).
     */
    private fun <T> executeSync(call: Call<Any>, callback: (MutableLiveData<T>) -> Callback<Any>): T? {
        // The callback is built around a SyncLiveData, so its postValue is captured instead of
        // being sent to the main thread. execute() blocks; any exception it or onResponse throws
        // goes to onFailure. Only postValue is read back into posted: a value set through setValue
        // is not captured, and the result is then null.
        val result = SyncLiveData<T>()
        val target = callback(result)
        try {
            target.onResponse(call, call.execute())
        } catch (e: Exception) {
            target.onFailure(call, e)
        }
        return result.posted
    }

    /**
     * Overriding postValue stores the value at once, so executeSync can read it right after the
     * callback returns.
     */
    private class SyncLiveData<T> : MutableLiveData<T>() {
        var posted: T? = null

        override fun postValue(value: T?) {
            posted = value
        }
    }

    /**
     * Passes the current time in seconds, not milliseconds, to the DAO.
     */
    override fun getUserActiveStories(): LiveData<List<StoryModel>> =
        database.storyDao().getActiveStories(System.currentTimeMillis() / 1000)

    override fun getMostViewedStories(): LiveData<List<StoryModel>> = database.storyDao().getMostViewedStories()

    override fun getLeastViewedStories(): LiveData<List<StoryModel>> = database.storyDao().getLeastViewedStories()

    override fun getStoryViewers(storyId: String?): LiveData<List<StoryViewerWithMetadataModel>> =
        database.storyDao().getStoryViewers(storyId)

    override fun getFollowerMostViewedCount(): LiveData<List<UserStoryViewCountModel>> =
        database.storyDao().getFollowerMostViewedCount()

    override fun getFollowerLeastViewedCount(): LiveData<List<UserStoryViewCountModel>> =
        database.storyDao().getFollowerLeastViewedCount()

    override fun getNotFolloweLeastViewedCount(): LiveData<List<UserStoryViewCountModel>> =
        database.storyDao().getNotFollowerLeastViewedCount()

    /**
     * What is stored of the user; a user never stored gets empty models with its id.
     */
    override fun getUserDetails(pk: Long?): LiveData<EngagedUserWithMetadataModel> {
        val result = MutableLiveData<EngagedUserWithMetadataModel>()
        // Both lookups run on the IO dispatcher, and postValue hands the result to the main
        // thread.
        GlobalScope.launch(Dispatchers.IO) {
            // A user never stored gets a fresh metadata model with only its id. A null pk stays
            // null in that model, but becomes 0 in the engaged model below.
            val metadata = database.userDao().getUser(pk) ?: InstaUserMetadataModel().also { it.userId = pk }
            val engaged = database.userDao().getEngagedUser(pk) ?: EngagedUserModel().also { it.userId = pk ?: 0 }
            result.postValue(EngagedUserWithMetadataModel(metadata, engaged))
        }
        return result
    }

    override fun getAllUsers(): List<AppUserModel> = database.appUserDao().getAllUsers()

    /**
     * Clears default flags without marking any other account, so refreshCurrentUser and initSdk
     * then find no default user until one is set again.
     */
    override fun updateAllDefaultToFalse() = database.appUserDao().updateAllDefaultToFalse()

    override fun updateAppUser(user: AppUserModel?) {
        // A null user is ignored; a non-null one is passed to the DAO update as given.
        user?.let { database.appUserDao().update(it) }
    }

    override fun insertUser(user: InstaUserMetadataModel?) {
        // Null is ignored, as in updateAppUser.
        user?.let { database.userDao().insertUser(it) }
    }

    override fun getEngagedUser(userId: Long?): EngagedUserModel? = database.userDao().getEngagedUser(userId)

    override fun insertUserEngagement(user: EngagedUserModel) = database.userDao().insertEngagedUser(user)

    override fun updateEngagedUser(user: EngagedUserModel) = database.userDao().updateEngagedUser(user)

    override fun insertBookmarkedUser(user: EngagedUserBookmarkedModel) = database.userDao().insertBookmarkedUser(user)

    override fun deleteBookmark(userId: Long?) = database.userDao().deleteBookmark(userId)






    /**
     * Forwards the response body to the LiveData; a failed call delivers null.
     */
    class UserCallback(private val result:MutableLiveData<UserResponseModel>) : Callback<UserResponseModel> {

        // Failure sets null instead of leaving the LiveData empty, so observers can tell that the
        // call ended.
        override fun onFailure(call: Call<UserResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            Log.d("userDetail", t.javaClass.name)
            t.printStackTrace()
            result.value=null
        }

        override fun onResponse(
            call: Call<UserResponseModel>,
            response: Response<UserResponseModel>
        ) {

            // Retrofit gives a null body for a non-success status, so an HTTP error also reaches
            // observers as null.
            result.value =response.body()
        }
    }

    /**
     * On failure this callback only logs, so the LiveData gets no value and observers are not
     * called.
     */
    class UserStoryCallback(private val result:MutableLiveData<UserStoryResponseModel>) : Callback<UserStoryResponseModel> {

        override fun onFailure(call: Call<UserStoryResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()
        }

        override fun onResponse(
            call: Call<UserStoryResponseModel>,
            response: Response<UserStoryResponseModel>
        ) {

            result.value =response.body()
        }
    }

    class FriendshipCallback(private val result:MutableLiveData<FriendshipShowResponseModel>) : Callback<FriendshipShowResponseModel> {

        /**
         * Like UserCallback, both a network failure and an HTTP error reach observers as null.
         */
        override fun onFailure(call: Call<FriendshipShowResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()
            result.value=null
        }

        override fun onResponse(
            call: Call<FriendshipShowResponseModel>,
            response: Response<FriendshipShowResponseModel>
        ) {
            result.value =response.body()
        }
    }
    class UnfollowCallback(private val result:MutableLiveData<UnfollowResponseModel>) : Callback<UnfollowResponseModel>{
        /**
         * A failed follow or unfollow only logs; the LiveData returned by followUser or
         * unfollowUser gets no value.
         */
        override fun onFailure(call: Call<UnfollowResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()
        }

        override fun onResponse(
            call: Call<UnfollowResponseModel>,
            response: Response<UnfollowResponseModel>
        ) {
            result.value =response.body()
        }

    }

    /**
     * Sets the MediaLikersResponseModel body on success; on failure it only logs and sets nothing.
     */
    class MediaLikersCallback(private val result:MutableLiveData<MediaLikersResponseModel>) : Callback<MediaLikersResponseModel>{
        override fun onFailure(call: Call<MediaLikersResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()
        }

        override fun onResponse(
            call: Call<MediaLikersResponseModel>,
            response: Response<MediaLikersResponseModel>
        ) {
            result.value = response.body()
        }


    }


    //FEED
    class FeedCallback(private val result:MutableLiveData<FeedModel>) : Callback<Any> {
        /**
         * A network failure posts nothing, unlike a failed parse in onResponse, which still posts
         * an empty FeedModel.
         */
        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()

        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            val feedModel = FeedModel()
            try {

                // The body is deserialized as Any into Gson's generic tree. It is turned back into
                // a JSON string so org.json can walk it by key.
                val json = JSONObject(Gson().toJson(response.body()))

                // The path data.user.edge_owner_to_timeline_media is required. Any missing level
                // throws and skips to the outer catch, leaving feedItems null.
                val media=json.getJSONObject("data").getJSONObject("user").getJSONObject("edge_owner_to_timeline_media")

                feedModel.hasNextPage=media.getJSONObject("page_info").getBoolean("has_next_page")

                // end_cursor is read only while has_next_page is true, so the last page leaves
                // endCursor unset.
                if (feedModel.hasNextPage==true){
                    feedModel.endCursor=media.getJSONObject("page_info").getString("end_cursor")
                }

                feedModel.feedItems= arrayListOf()
                val edges=media.getJSONArray("edges")
                // Each node has its own try. A node missing a required key is dropped, and nodes
                // added before it are kept.
                for (i in 0 until edges.length()) try {
                    val node=edges.getJSONObject(i).getJSONObject("node")

                    val feedNode= FeedNodeModel()
                    feedNode.__typename=node.getString("__typename")
                    feedNode.id=node.getString("id")
                    feedNode.isVideo=node.getBoolean("is_video")

                    // display_url is the source even for videos, since no video URL is read here.
                    feedNode.sourceUrl=node.getString("display_url")

                    var thumbnailUrl=""
                    // The first thumbnail_resources entry is taken. An empty array leaves thumbnailUrl
                    // empty, so the fallback below applies.
                    if (node.has("thumbnail_resources")){
                        val thumbnailResources=node.getJSONArray("thumbnail_resources")
                        if (thumbnailResources.length()>0){
                            thumbnailUrl=thumbnailResources.getJSONObject(0).getString("src")
                        }

                    }
                    // Fall back to thumbnail_src, then to display_url
                    if (thumbnailUrl.isNullOrEmpty()){
                        if (node.has("thumbnail_src")){
                            thumbnailUrl=node.getString("thumbnail_src")
                        }else{
                            thumbnailUrl=node.getString("display_url")
                        }
                    }


                    feedNode.thumbnailUrl=thumbnailUrl

                    feedNode.shortcode=node.getString("shortcode")

                    // Only the first caption edge's text is used; with no edges the text stays
                    // unset.
                    val caption=node.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (caption.length()>0){
                        feedNode.text=caption.getJSONObject(0).getJSONObject("node").getString("text")
                    }

                    // taken_at_timestamp is copied unchanged into timestamp.
                    feedNode.timestamp=node.getLong("taken_at_timestamp")

                    // A missing edge_media_to_comment throws and drops the whole node.
                    feedNode.commentCount=node.getJSONObject("edge_media_to_comment").getInt("count")


                    feedModel.feedItems?.add(feedNode)
                } catch (e: Exception) {
                    // A node missing a key is skipped; the rest of the page is still read.
                    println(e)
                }



            } catch (e: Exception) {
                println(e)
            }


            // The model is posted even when the page could not be read (an error answer without a
            // body): feedItems and hasNextPage then stay unset.
            result.value=feedModel
        }


    }

    //IGTV
    class IgtvCallback(private val result:MutableLiveData<IGTVResposeModel>) : Callback<Any> {
        /**
         * A network failure posts nothing, while a failed parse still posts an empty page.
         */
        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()

        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            val igtvPage = IGTVResposeModel()
            try {

                val json = JSONObject(Gson().toJson(response.body()))

                // IGTV reads edge_felix_video_timeline but otherwise follows the same page_info
                // and per-node rules as FeedCallback.
                val media=json.getJSONObject("data").getJSONObject("user").getJSONObject("edge_felix_video_timeline")

                igtvPage.hasNextPage=media.getJSONObject("page_info").getBoolean("has_next_page")

                // As in the feed, endCursor is set only when another page exists.
                if (igtvPage.hasNextPage==true){
                    igtvPage.endCursor=media.getJSONObject("page_info").getString("end_cursor")
                }

                igtvPage.igtvItems= arrayListOf()
                val edges=media.getJSONArray("edges")
                for (i in 0 until edges.length()) try {
                    val node=edges.getJSONObject(i).getJSONObject("node")

                    val igtvNode= IGTVModel()
                    igtvNode.__typename=node.getString("__typename")
                    igtvNode.id=node.getString("id")
                    igtvNode.isVideo=node.getBoolean("is_video")

                    igtvNode.sourceUrl=node.getString("display_url")

                    // Without thumbnail_src the display_url stands for the thumbnail.
                    igtvNode.thumbnailUrl=node.optString("thumbnail_src", igtvNode.sourceUrl)

                    igtvNode.shortcode=node.getString("shortcode")

                    val caption=node.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (caption.length()>0){
                        igtvNode.caption=caption.getJSONObject(0).getJSONObject("node").getString("text")
                    }

                    // title fills text (null without one), and the first caption edge goes to caption instead.
                    igtvNode.text=node.optString("title", null)

                    igtvNode.timestamp=node.getLong("taken_at_timestamp")

                    igtvNode.commentCount=node.getJSONObject("edge_media_to_comment").getInt("count")


                    igtvPage.igtvItems?.add(igtvNode)
                } catch (e: Exception) {
                    // A node missing a key is skipped; the rest of the page is still read.
                    println(e)
                }



            } catch (e: Exception) {
                println(e)
            }

            // Posted even when parsing fails early; igtvItems then stays null.
            result.value=igtvPage
        }


    }

    //HIGHLIGHT
    class HighlightsCallback(private val result:MutableLiveData<ArrayList<HightlightItemModel>>) : Callback<Any> {
        /**
         * A network failure posts nothing, so the LiveData from getUserHightlightedStories stays
         * without a value.
         */
        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage ?: "")
            t.printStackTrace()
        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            // Items from every reel are collected into one list in reel order. A failure on one
            // reel's items array stops all later reels but keeps what was already collected.
            val highlights = arrayListOf<HightlightItemModel>()
            try {

                val reelsMedia = JSONObject(Gson().toJson(response.body())).getJSONObject("data").getJSONArray("reels_media")
                for (i in 0 until reelsMedia.length()) {
                    val items = reelsMedia.getJSONObject(i).getJSONArray("items")

                    for (j in 0 until items.length()) try {
                        val node = items.getJSONObject(j)
                        val highlightItem = HightlightItemModel()
                        highlightItem.__typename = node.getString("__typename")
                        highlightItem.id = node.getString("id")
                        highlightItem.thumbnailUrl = node.getString("display_url")
                        highlightItem.timestamp = node.getLong("taken_at_timestamp")
                        // Both timestamps are required; an item without expiring_at_timestamp is
                        // dropped.
                        highlightItem.expiryTimestamp = node.getLong("expiring_at_timestamp")

                        highlightItem.thumbnailUrl = node.getString("display_url")

                        // isVideo is read before the branch below unwraps it with !!. A missing
                        // is_video throws here and drops just this item.
                        highlightItem.isVideo = node.getBoolean("is_video")

                        // Videos take the last entry of video_resources. An empty array gives
                        // index -1, which throws and skips just this item.
                        if (highlightItem.isVideo!!) {
                            val videoResources = node.getJSONArray("video_resources")
                            highlightItem.sourceUrl = videoResources.getJSONObject(videoResources.length() - 1).getString("src")
                            // video_duration is read as a double and narrowed to Float.
                            highlightItem.videoDuration = node.getDouble("video_duration").toFloat()
                        } else {
                            val displayResources = node.getJSONArray("display_resources")
                            // Below API 23 the first display_resources entry is used, and from API
                            // 23 the last. An empty array throws and drops just this item.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                                highlightItem.sourceUrl= displayResources.getJSONObject(0).getString("src")
                            }else{
                                highlightItem.sourceUrl= displayResources.getJSONObject(displayResources.length()-1).getString("src")
                            }

                        }

                        highlights.add(highlightItem)
                    } catch (e: Exception) {
                        println(e)
                    }
                }

            } catch (e: Exception) {
                println(e)
            }

            // Always posted, so parse failures reach observers as an empty or partial list.
            result.value=highlights
        }


    }


    /// PROGRESS

    class ProgressTo80Coroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        /**
         * Sets the value directly, so run must be called on the main thread; with a null progress
         * it does nothing.
         */
        fun run()
        {
            progress?.value=80
        }
    }


    class ProgressTo95Coroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        fun run()
        {
            // Sets 95 on the caller's thread; a null progress does nothing.
            progress?.value=95
        }
    }


    class ProgressTo95SecondCoroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        fun run()
        {
            // Also sets 95 directly, so it follows the same main-thread rule as the others.
            progress?.value=95
        }
    }


    class ProgressTo80SecondCoroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        fun run()
        {
            // Also sets 80 directly; a null progress does nothing.
            progress?.value=80
        }
    }

    // Adds the whole part of the accumulated increment to the progress and keeps the fraction
    class ProgressIncrementCoroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?, private val increment: Ref.FloatRef){
        /**
         * The FloatRef is shared with the caller, so each run sees the fraction that the last run
         * left behind.
         */
        fun run()
        {
            // A null progress counts as 0. The increment is truncated toward zero, so 40 plus 7.9f
            // gives 47, and the 0.9 stays in the accumulator for the next step.
            progress?.value=(progress?.value?:0)+increment.element.toInt()
            // Subtracting the truncated whole part keeps only the fraction. A negative increment
            // keeps its sign: -2.5f lowers the progress by 2 and leaves -0.5f.
            increment.element-=increment.element.toInt()
        }
    }

}
