/*
 * Reads a post's detail response at graphql.shortcode_media into an IGTVModel and posts it to
 * liveData. Owner fields, ids, flags, URLs, the first caption and the timestamp are copied in
 * order. The first missing or mistyped field stops the copy, so the posted model keeps only what
 * was set before it. A failed call is only logged and posts nothing.
 */
package com.pritador.instalib.repositories

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.pritador.instalib.models.IGTVModel
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IgtvDetailCallback(private val liveData: MutableLiveData<IGTVModel>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, e: Throwable) {
        Log.d("getUserIgtvDetail", e.getLocalizedMessage() ?: "")
        e.printStackTrace()
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val model = IGTVModel()
        try {
            val mainObject = JSONObject(Gson().toJson(response.body()))
                .getJSONObject("graphql").getJSONObject("shortcode_media")
            model.setFullName(mainObject.getJSONObject("owner").getString("full_name"))
            model.setUserName(mainObject.getJSONObject("owner").getString("username"))
            model.setUserProfilePicture(mainObject.getJSONObject("owner").getString("profile_pic_url"))
            model.setUserId(mainObject.getJSONObject("owner").getLong("id"))
            model.set__typename(mainObject.getString("__typename"))
            model.setId(mainObject.getString("id"))
            model.setVideo(mainObject.getBoolean("is_video"))
            model.setSourceUrl(mainObject.getString("display_url"))
            model.setThumbnailUrl(mainObject.getString("thumbnail_src"))
            model.setShortcode(mainObject.getString("shortcode"))
            // This overwrites the sourceUrl taken from display_url above, using video_url for a
            // video and display_url otherwise; isVideo is already set from is_video, so the !!
            // does not fail here.
            model.setSourceUrl(mainObject.getString(if (model.isVideo()!!) "video_url" else "display_url"))
            val captionArray = mainObject.getJSONObject("edge_media_to_caption")
                .getJSONArray("edges")
            // An empty edges array leaves the caption unset instead of throwing.
            if (captionArray.length() > 0) {
                model.setCaption(captionArray.getJSONObject(0).getJSONObject("node").getString("text"))
            }
            model.setText(mainObject.getString("title"))
            model.setTimestamp(mainObject.getLong("taken_at_timestamp"))
        } catch (ex: Exception) {
            println(ex)
        }
        liveData.postValue(model)
    }
}
