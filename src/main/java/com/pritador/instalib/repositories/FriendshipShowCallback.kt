/*
 * Receives the result of a friendship-show call. A failure is logged under the "userDetail" tag
 * and its stack trace is printed, while a response does nothing.
 */
package com.pritador.instalib.repositories

import com.pritador.instalib.models.FriendshipShowResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FriendshipShowCallback() : Callback<FriendshipShowResponseModel> {
    override fun onFailure(call: Call<FriendshipShowResponseModel>, t: Throwable) {
        android.util.Log.d("userDetail",t.localizedMessage ?: "")
        t.printStackTrace()
    }

    override fun onResponse(call: Call<FriendshipShowResponseModel>, response: Response<FriendshipShowResponseModel>) {
    }
}
