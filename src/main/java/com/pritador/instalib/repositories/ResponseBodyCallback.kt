/*
 * A generic Retrofit callback that posts a typed call's parsed body to the given LiveData. Because
 * it uses postValue, it can deliver from a background thread.
 */
package com.pritador.instalib.repositories

import android.util.Log
import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Forwards the response body (null for an error status) to the LiveData; a failed call is only
 * logged.
 */
class ResponseBodyCallback<T>(private val liveData: MutableLiveData<T>) : Callback<T> {
    /**
     * The LiveData is not touched on failure, so observers see no change.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.d("userDetail", t.localizedMessage ?: "")
        t.printStackTrace()
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        liveData.postValue(response.body())
    }
}
