/*
 * Turns the outcome of a Retrofit call into one Boolean posted to liveData: true only for a
 * successful status, and false for an error status or a failed call.
 */
package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BooleanResultCallback(private val liveData: MutableLiveData<Boolean>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        t.printStackTrace()
        liveData.postValue(false)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // An error status counts as false, like a call failure.
        liveData.postValue(response.isSuccessful)
    }
}
