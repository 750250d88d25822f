/*
 * Posts the decoded result of a user top-search call to liveData, so observers see either the
 * response model or null.
 */
package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import com.pritador.instalib.models.UserTopSearchResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserTopSearchCallback(private val liveData: MutableLiveData<UserTopSearchResponseModel>) : Callback<UserTopSearchResponseModel> {
    override fun onFailure(call: Call<UserTopSearchResponseModel>, t: Throwable) {
        // A failed search delivers null.
        android.util.Log.d("userDetail",t.localizedMessage ?: "")
        t.printStackTrace()
        liveData.postValue(null)
    }

    override fun onResponse(call: Call<UserTopSearchResponseModel>, response: Response<UserTopSearchResponseModel>) {
        // Retrofit gives a null body for error statuses, so those also reach observers as null.
        liveData.postValue(response.body())
    }
}
