/*
 * Turns a raw graphql answer into highlight reel models and posts them to the LiveData passed to
 * the constructor. The body arrives typed as Any, so onResponse turns it back into JSON text with
 * Gson and walks that text with org.json.
 */
package com.pritador.instalib.repositories

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.pritador.instalib.models.HighlightReelModel
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads a user's highlight reels from data.user.edge_highlight_reels. Parsing stops at the first
 * malformed reel; the reels read before it are still delivered.
 */
class HighlightReelsCallback(private val liveData: MutableLiveData<ArrayList<HighlightReelModel>>) : Callback<Any> {
    /**
     * A failed call is only logged. The LiveData gets no value, so observers keep whatever they
     * had before.
     */
    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d("userHighlights", t.localizedMessage ?: "")
        t.printStackTrace()
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val reels = arrayListOf<HighlightReelModel>()
        try {
            // A null body, as on an error status, serialises to "null". JSONObject rejects that
            // text, so the empty list is posted.
            val edges = JSONObject(Gson().toJson(response.body())).getJSONObject("data").getJSONObject("user")
                .getJSONObject("edge_highlight_reels").getJSONArray("edges")
            for (i in 0 until edges.length()) {
                val node = edges.getJSONObject(i).getJSONObject("node")
                val reel = HighlightReelModel()
                reel.id = node.getString("id")
                // optString gives an empty string when the title is missing. getString would throw
                // there and end the loop.
                reel.title = node.optString("title")
                reel.croppedThumbnailUrl = node.getJSONObject("cover_media_cropped_thumbnail").getString("url")
                reels.add(reel)
            }
        } catch (e: Exception) {
            println(e)
        }
        // This is posted on every response, so even an unreadable answer delivers a list, which
        // may be empty.
        liveData.postValue(reels)
    }
}
