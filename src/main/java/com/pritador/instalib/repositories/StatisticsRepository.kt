package com.pritador.instalib.repositories

import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.pritador.instalib.models.FeedModel
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.FriendshipShowResponseModel
import com.pritador.instalib.models.HightlightItemModel
import com.pritador.instalib.models.IGTVModel
import com.pritador.instalib.models.IGTVResposeModel
import com.pritador.instalib.models.MediaLikersResponseModel
import com.pritador.instalib.models.UnfollowResponseModel
import com.pritador.instalib.models.UserResponseModel
import com.pritador.instalib.models.UserStoryResponseModel
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.UnknownHostException

class StatisticsRepository {






    /**
     * Forwards the response body to the LiveData. On failure it only logs, so observers keep their
     * previous value.
     */
    class UserCallback(private val result:MutableLiveData<UserResponseModel>) : Callback<UserResponseModel> {

        override fun onFailure(call: Call<UserResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            Log.d("userDetail", t.javaClass.name)
            t.printStackTrace()
            val noConnection = t is UnknownHostException
        }

        override fun onResponse(
            call: Call<UserResponseModel>,
            response: Response<UserResponseModel>
        ) {

            // Retrofit gives a null body for non-2xx responses, so observers can receive null
            // here.
            result.value =response.body()
        }
    }

    class UserStoryCallback(private val result:MutableLiveData<UserStoryResponseModel>) : Callback<UserStoryResponseModel> {

        override fun onFailure(call: Call<UserStoryResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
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

        override fun onFailure(call: Call<FriendshipShowResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            t.printStackTrace()
            // Observers get null both on failure and on a response without a body. Null alone
            // cannot tell the two apart.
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
        override fun onFailure(call: Call<UnfollowResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            t.printStackTrace()
        }

        override fun onResponse(
            call: Call<UnfollowResponseModel>,
            response: Response<UnfollowResponseModel>
        ) {
            result.value =response.body()
        }

    }

    class MediaLikersCallback(private val result:MutableLiveData<MediaLikersResponseModel>) : Callback<MediaLikersResponseModel>{
        override fun onFailure(call: Call<MediaLikersResponseModel>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            t.printStackTrace()
        }

        override fun onResponse(
            call: Call<MediaLikersResponseModel>,
            response: Response<MediaLikersResponseModel>
        ) {
            val model=response.body()

            result.value=model
        }


    }


    //FEED
    class FeedCallback(private val result:MutableLiveData<FeedModel>) : Callback<Any> {
        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            t.printStackTrace()

        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            val feedModel = FeedModel()
            try {

                // The body arrives untyped, so it is serialized back to a JSON string with Gson
                // and reparsed with org.json. Any missing key throws a JSONException, which the
                // catch below swallows.
                val json = JSONObject(Gson().toJson(response.body()))

                val media=json.getJSONObject("data").getJSONObject("user").getJSONObject("edge_owner_to_timeline_media")

                feedModel.hasNextPage=media.getJSONObject("page_info").getBoolean("has_next_page")

                // end_cursor is read only when another page exists. On the last page endCursor
                // keeps the model's default.
                if (feedModel.hasNextPage==true){
                    feedModel.endCursor=media.getJSONObject("page_info").getString("end_cursor")
                }

                feedModel.feedItems= arrayListOf()
                val edges=media.getJSONArray("edges")
                for (i in 0 until edges.length()) {
                    val node=edges.getJSONObject(i).getJSONObject("node")

                    val feedNode= FeedNodeModel()
                    feedNode.__typename=node.getString("__typename")
                    feedNode.id=node.getString("id")
                    feedNode.isVideo=node.getBoolean("is_video")

                    feedNode.sourceUrl=node.getString("display_url")

                    var thmbUrl=""
                    // The first thumbnail_resources entry is taken. An empty array leaves thmbUrl
                    // empty, so the fallback below applies.
                    if (node.has("thumbnail_resources")){
                        val thmbs=node.getJSONArray("thumbnail_resources")
                        if (thmbs.length()>0){
                            thmbUrl=thmbs.getJSONObject(0).getString("src")
                        }

                    }
                    // Fall back to thumbnail_src, then to display_url
                    if (thmbUrl.isNullOrEmpty()){
                        if (node.has("thumbnail_src")){
                            thmbUrl=node.getString("thumbnail_src")
                        }else{
                            thmbUrl=node.getString("display_url")
                        }
                    }


                    feedNode.thumbnailUrl=thmbUrl

                    feedNode.shortcode=node.getString("shortcode")

                    // A post without a caption has an empty edges array, and text then keeps the
                    // model's default.
                    val caption=node.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (caption.length()>0){
                        feedNode.text=caption.getJSONObject(0).getJSONObject("node").getString("text")
                    }

                    feedNode.timestamp=node.getLong("taken_at_timestamp")

                    feedNode.commentCount=node.getJSONObject("edge_media_to_comment").getInt("count")


                    // The list was created above, so this safe call always adds.
                    feedModel.feedItems?.add(feedNode)
                }



            } catch (e: Exception) {
                println(e)
            }


            // The model is posted even when parsing stopped partway. Observers then get only the
            // items added before the failing node, and hasNextPage may be unset.
            result.value=feedModel
        }


    }

    //IGTV
    class IgtvCallback(private val result:MutableLiveData<IGTVResposeModel>) : Callback<Any> {
        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            t.printStackTrace()

        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            val igtvServiceModel = IGTVResposeModel()
            try {

                val json = JSONObject(Gson().toJson(response.body()))

                val media=json.getJSONObject("data").getJSONObject("user").getJSONObject("edge_felix_video_timeline")

                igtvServiceModel.hasNextPage=media.getJSONObject("page_info").getBoolean("has_next_page")

                if (igtvServiceModel.hasNextPage==true){
                    igtvServiceModel.endCursor=media.getJSONObject("page_info").getString("end_cursor")
                }

                igtvServiceModel.igtvItems= arrayListOf()
                val edges=media.getJSONArray("edges")
                for (i in 0 until edges.length()) {
                    val node=edges.getJSONObject(i).getJSONObject("node")

                    val igtvNode= IGTVModel()
                    igtvNode.__typename=node.getString("__typename")
                    igtvNode.id=node.getString("id")
                    igtvNode.isVideo=node.getBoolean("is_video")

                    igtvNode.sourceUrl=node.getString("display_url")

                    // thumbnail_src is required here, unlike in the feed parser. A node without it
                    // aborts the rest of the page.
                    igtvNode.thumbnailUrl=node.getString("thumbnail_src")

                    igtvNode.shortcode=node.getString("shortcode")

                    val caption=node.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                    if (caption.length()>0){
                        igtvNode.caption=caption.getJSONObject(0).getJSONObject("node").getString("text")
                    }

                    // title fills text, and the first caption edge goes to caption instead.
                    igtvNode.text=node.getString("title")

                    igtvNode.timestamp=node.getLong("taken_at_timestamp")

                    igtvNode.commentCount=node.getJSONObject("edge_media_to_comment").getInt("count")


                    // The list was created above, so this safe call always adds.
                    igtvServiceModel.igtvItems?.add(igtvNode)
                }



            } catch (e: Exception) {
                println(e)
            }

            result.value=igtvServiceModel
        }


    }

    //HIGHLIGHT
    class HighlightsCallback(private val result:MutableLiveData<ArrayList<HightlightItemModel>>) : Callback<Any> {
        override fun onFailure(call: Call<Any>, t: Throwable) {
            Log.d("userDetail", t.localizedMessage)
            t.printStackTrace()
        }

        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            val highlights = arrayListOf<HightlightItemModel>()
            try {

                // Items from every reel are flattened into one list, in reel order and then item
                // order.
                val json = JSONObject(Gson().toJson(response.body())).getJSONObject("data").getJSONArray("reels_media")
                for (i in 0 until json.length()) {
                    val items = json.getJSONObject(i).getJSONArray("items")

                    for (j in 0 until items.length()) {
                        val node = items.getJSONObject(j)
                        val hl = HightlightItemModel()
                        hl.__typename = node.getString("__typename")
                        hl.id = node.getString("id")
                        hl.thumbnailUrl = node.getString("display_url")
                        hl.timestamp = node.getLong("taken_at_timestamp")
                        hl.expiryTimestamp = node.getLong("expiring_at_timestamp")

                        hl.thumbnailUrl = node.getString("display_url")

                        hl.isVideo = node.getBoolean("is_video")

                        // Videos take the last entry of video_resources. An empty array gives
                        // index -1, which throws and ends parsing of every remaining item and
                        // reel.
                        if (hl.isVideo!!) {
                            val vResources = node.getJSONArray("video_resources")
                            hl.sourceUrl = vResources.getJSONObject(vResources.length() - 1).getString("src")
                            // org.json's getLong truncates a fractional duration, so 12.7 becomes
                            // 12 and then 12.0f.
                            hl.videoDuration = node.getLong("video_duration").toFloat()
                        } else {
                            val vResources = node.getJSONArray("display_resources")
                            // Below API 23 the first display resource is used, otherwise the last.
                            // An empty array throws here just as it does for videos.
                            if (Build.VERSION.SDK_INT<23){
                                hl.sourceUrl= vResources.getJSONObject(0).getString("src")
                            }else{
                                hl.sourceUrl= vResources.getJSONObject(vResources.length()-1).getString("src")
                            }

                        }

                        highlights.add(hl)
                    }
                }

            } catch (e: Exception) {
                println(e)
            }

            result.value=highlights
        }


    }


    /// PROGRESS

    class ProgressTo80Coroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        /**
         * This sets the absolute value 80 whatever the current progress is, so it can move the bar
         * backwards. setValue must run on the main thread.
         */
        fun invokeSuspend()
        {
            progress?.value=80
        }
    }


    class ProgressTo95Coroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        fun invokeSuspend()
        {
            // This sets the absolute value 95. It is identical to ProgressTo95SecondCoroutine.
            progress?.value=95
        }
    }


    class ProgressTo95SecondCoroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        fun invokeSuspend()
        {
            progress?.value=95
        }
    }


    class ProgressTo80SecondCoroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?){

        fun invokeSuspend()
        {
            progress?.value=80
        }
    }

    // Adds the accumulated increment to the progress and resets it
    class ProgressIncrementCoroutine( val scope: CoroutineScope, private val progress: MutableLiveData<Int>?, private val increment: Ref.FloatRef){
        fun invokeSuspend()
        {
            // A null progress counts as 0. The increment is truncated toward zero, so 40 plus 7.9f
            // gives 47. The 0.9 is lost, because the accumulator is reset right after.
            progress?.value=(progress?.value?:0)+increment.element.toInt()
            // The accumulator is cleared even when progress is null, so that increment is dropped
            // rather than carried forward.
            increment.element=0f
        }
    }

}
