package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import com.pritador.instalib.models.FriendDetailResponseModel
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserDetailCallback(private val liveData: MutableLiveData<FriendDetailResponseModel>) : Callback<FriendDetailResponseModel> {
    override fun onFailure(call: Call<FriendDetailResponseModel>, t: Throwable) {
        android.util.Log.d("userDetail",t.localizedMessage ?: "")
        t.printStackTrace()
        // An unknown host leaves liveData untouched, while any other failure passes null to postValue.
        if(t is UnknownHostException)
            return
        liveData.postValue(null)
    }

    override fun onResponse(call: Call<FriendDetailResponseModel>, response: Response<FriendDetailResponseModel>) {
        // Retrofit gives a null body for error statuses, so null can reach postValue here too.
        liveData.postValue(response.body())
    }
}
