/*
 * Turns a response holding a "friendship_statuses" object keyed by user id into a list of
 * FriendshipShowManyItemModel and posts it to liveData, in the order of ids. The body is
 * serialized back to JSON with Gson and then read with org.json. Each id found in the object gets
 * one model, and ids that are missing or unreadable are skipped.
 */
package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.pritador.instalib.models.FriendshipShowManyItemModel
import com.pritador.instalib.models.queryhashmodels.FriendshipStatus
import java.util.ArrayList
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FriendshipStatusesCallback(private val ids: ArrayList<*>, private val liveData: MutableLiveData<List<FriendshipShowManyItemModel>>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        android.util.Log.d("userDetail",t.localizedMessage ?: "")
        t.printStackTrace()
        // A failed call delivers an empty list, as an unreadable body does.
        liveData.postValue(ArrayList())
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        val list = ArrayList<FriendshipShowManyItemModel>()
        try{
            val obj = JSONObject(Gson().toJson(response.body()))
            ids.forEach {
                val model = FriendshipShowManyItemModel()
                // Each id must be a Number, or a ClassCastException is caught below and that id is
                // skipped; a Double such as 12345.0 becomes 12345, so the key looked up is
                // "12345".
                val userId = (it as Number).toLong()
                try {
                    if(obj.getJSONObject("friendship_statuses").has(userId.toString())) {
                        val friendshipObject = obj.getJSONObject("friendship_statuses")
                            .getJSONObject(userId.toString()).toString()
                        model.id = userId
                        model.friendship = Gson().fromJson(
                            friendshipObject,
                            FriendshipStatus::class.java
                        )
                        list.add(model)
                    }
                }
                catch (ex : Exception){

                }
            }
        }
        catch (ex : Exception){

        }
        // When the body itself can't be parsed, the outer catch leaves the list empty and that
        // empty list is still posted.
        liveData.postValue(list)
    }
}
