package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData

class IncrementProgressCoroutine(private val progress: MutableLiveData<Int>?) {
    fun run() {
        // A null value is treated as 0, so the first call gives 1.
        progress?.postValue((progress.value ?: 0) + 1)
    }
}
