/*
 * Posts the decoded body of a least-interacted-followers call to liveData. A failed call is only
 * logged under "userDetail" with its stack trace, so observers get no new value.
 */
package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import com.pritador.instalib.models.LeastInteractedFollowersResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LeastInteractedCallback(private val liveData: MutableLiveData<LeastInteractedFollowersResponseModel>) : Callback<LeastInteractedFollowersResponseModel> {
    override fun onFailure(call: Call<LeastInteractedFollowersResponseModel>, t: Throwable) {
        android.util.Log.d("userDetail",t.localizedMessage ?: "")
        t.printStackTrace()
    }

    override fun onResponse(call: Call<LeastInteractedFollowersResponseModel>, response: Response<LeastInteractedFollowersResponseModel>) {
        // Retrofit gives a null body for an error status, so null is posted then.
        liveData.postValue(response.body())
    }
}
