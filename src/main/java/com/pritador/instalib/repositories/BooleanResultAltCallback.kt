package com.pritador.instalib.repositories

import androidx.lifecycle.r
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BooleanResultAltCallback(private val liveData: r<Boolean>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        t.printStackTrace()
        liveData.l(false)
    }

    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // Any HTTP response counts as true, even an error status; only call failures give false.
        liveData.l(true)
    }
}
