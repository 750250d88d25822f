/*
 * Builds a FeedNodeModel for one post from a raw graphql answer and posts it to the LiveData.
 * onResponse first reads the top-level shortcode_media through readNode and then fills in the
 * post-level fields. Only after that does it read each sidecar child through readNode, with the
 * post as parent, so the children copy the shortcode, caption, time and owner already filled in. A
 * missing required key throws inside the try, and then the whole post becomes null.
 */
package com.pritador.instalib.repositories

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.pritador.instalib.models.FeedNodeModel
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads a post from graphql.shortcode_media, a sidecar with its children. A failed call or an
 * unreadable answer delivers null.
 */
class PostDetailCallback(private val liveData: MutableLiveData<FeedNodeModel>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d("getPostDetail", t.localizedMessage ?: "")
        t.printStackTrace()
        liveData.postValue(null)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        var model: FeedNodeModel? = null
        try {
            val media = JSONObject(Gson().toJson(response.body()))
                .getJSONObject("graphql").getJSONObject("shortcode_media")
            // readNode sets the thumbnail from display_url, and the next lines may replace it.
            val post = readNode(media, null)
            post.shortcode = media.getString("shortcode")
            // Falls back to the display_url value set by readNode when thumbnail_src is missing.
            post.thumbnailUrl = media.optString("thumbnail_src", post.thumbnailUrl)
            val captions = media.getJSONObject("edge_media_to_caption").getJSONArray("edges")
            // With no caption edge the text stays null.
            if (captions.length() > 0) {
                post.text = captions.getJSONObject(0).getJSONObject("node").getString("text")
            }
            // getLong throws when the timestamp is missing, and that throws away the whole post.
            post.timestamp = media.getLong("taken_at_timestamp")
            // Null when the comment edge is missing. It is 0 when the edge has no count, because
            // optInt defaults to 0.
            post.commentCount = media.optJSONObject("edge_media_to_comment")?.optInt("count")
            val owner = media.getJSONObject("owner")
            // The id arrives as a string and is parsed here. A non-numeric id throws
            // NumberFormatException, which the catch below handles.
            post.userId = owner.getString("id").toLong()
            post.userName = owner.getString("username")
            post.fullName = owner.optString("full_name")
            post.userProfilePicture = owner.optString("profile_pic_url")
            // Only a sidecar has children. For any other post, feedNodeModel keeps FeedNodeModel's
            // default.
            if (media.has("edge_sidecar_to_children")) {
                val edges = media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
                // This must run after the caption and owner lines, so the children copy filled-in
                // values rather than nulls.
                post.feedNodeModel = (0 until edges.length()).map {
                    readNode(edges.getJSONObject(it).getJSONObject("node"), post)
                }
            }
            // Set only after every read has succeeded, so a partly read post is never delivered.
            model = post
        } catch (e: Exception) {
            println(e)
        }
        liveData.postValue(model)
    }

    /**
     * A video's source is its video_url, an image's its display_url. A child takes the post's
     * owner and caption.
     */
    private fun readNode(node: JSONObject, parent: FeedNodeModel?): FeedNodeModel {
        val model = FeedNodeModel()
        model.__typename = node.getString("__typename")
        model.id = node.getString("id")
        // getBoolean throws when the flag is missing, so every node, child or not, must carry
        // is_video.
        model.isVideo = node.getBoolean("is_video")
        model.sourceUrl = node.getString(if (model.isVideo == true) "video_url" else "display_url")
        // The thumbnail is taken from display_url for videos as well.
        model.thumbnailUrl = node.getString("display_url")
        // Children do not get the post's commentCount or its thumbnail_src override.
        if (parent != null) {
            model.shortcode = parent.shortcode
            model.text = parent.text
            model.timestamp = parent.timestamp
            model.userId = parent.userId
            model.userName = parent.userName
            model.fullName = parent.fullName
            model.userProfilePicture = parent.userProfilePicture
        }
        return model
    }
}
