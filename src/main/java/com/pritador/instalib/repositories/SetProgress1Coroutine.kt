package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData

class SetProgress1Coroutine(private val progress: MutableLiveData<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise postValue always receives 1.
        progress?.postValue(1)
    }
}
