/*
 * Declares the Retrofit calls the library makes. Each one returns a Call that is enqueued with a
 * callback. Typed calls are parsed straight into the model classes. friendshipShowMany, graphql
 * and getPostByShortcode return Any, so their callbacks read the raw structure. UserListPageModel
 * holds one page of a paged user list and the cursor for the page after it.
 */
package com.pritador.instalib.repositories

import com.pritador.instalib.models.FriendDetailResponseModel
import com.pritador.instalib.models.FriendshipShowResponseModel
import com.pritador.instalib.models.StoryUserListResponseModel
import com.pritador.instalib.models.UnfollowResponseModel
import com.pritador.instalib.models.UserMediasResponseModel
import com.pritador.instalib.models.UserResponseModel
import com.pritador.instalib.models.UserShort
import com.pritador.instalib.models.UserStoryResponseModel
import com.pritador.instalib.models.UserTopSearchResponseModel
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The Instagram endpoints StatisticsRepository calls, relative to the base URL setting.
 */
interface InstagramApi {
    @GET("api/v1/accounts/current_user/")
    fun getCurrentUser(): Call<UserResponseModel>

    @GET("api/v1/users/{pk}/info/")
    fun getUserInfo(@Path("pk") pk: Long?): Call<FriendDetailResponseModel>

    /**
     * Retrofit leaves a null query out of the URL.
     */
    @GET("web/search/topsearch/")
    fun searchUsers(@Query("query") query: String?): Call<UserTopSearchResponseModel>

    @GET("api/v1/friendships/show/{pk}/")
    fun friendshipShow(@Path("pk") pk: Long?): Call<FriendshipShowResponseModel>

    /**
     * Form-encoded: user_ids is sent in the request body as one string, not in the URL.
     */
    @FormUrlEncoded
    @POST("api/v1/friendships/show_many/")
    fun friendshipShowMany(@Field("user_ids") userIds: String): Call<Any>

    @POST("api/v1/friendships/create/{pk}/")
    fun follow(@Path("pk") pk: Long?): Call<UnfollowResponseModel>

    @POST("api/v1/friendships/destroy/{pk}/")
    fun unfollow(@Path("pk") pk: Long?): Call<UnfollowResponseModel>

    /**
     * variables is sent unchanged as one query value, so callers must build its text themselves.
     */
    @GET("graphql/query/")
    fun graphql(@Query("query_hash") queryHash: String, @Query("variables") variables: String): Call<Any>

    @GET("api/v1/feed/user/{pk}/reel_media/")
    fun getUserStories(@Path("pk") pk: Long?): Call<UserStoryResponseModel>

    @GET("api/v1/feed/reels_tray/")
    fun getStoryTray(): Call<StoryUserListResponseModel>

    /**
     * A null maxId is left out of the query. Otherwise it is sent as max_id, which is the kind of
     * cursor next_max_id holds.
     */
    @GET("api/v1/media/{storyPk}/list_reel_media_viewer/")
    fun getStoryViewers(@Path("storyPk") storyPk: String, @Query("max_id") maxId: String?): Call<UserListPageModel>

    @GET("api/v1/friendships/{pk}/followers/")
    fun getFollowers(@Path("pk") pk: Long, @Query("max_id") maxId: String?): Call<UserListPageModel>

    @GET("api/v1/media/{mediaId}/info/")
    fun getMediaInfo(@Path("mediaId") mediaId: String?): Call<UserMediasResponseModel>

    /**
     * The fixed ?__a=1 query is part of the relative URL, so the shortcode is the only part that
     * changes.
     */
    @GET("p/{shortcode}/?__a=1")
    fun getPostByShortcode(@Path("shortcode") shortcode: String?): Call<Any>
}

/**
 * One page of story viewers or followers.
 */
class UserListPageModel {
    /**
     * Gson keeps the property's default, null, when the answer has no users field.
     */
    var users: List<UserShort>? = null
    /**
     * The cursor for the following page. It is null when the answer gives none.
     */
    var next_max_id: String? = null
}
