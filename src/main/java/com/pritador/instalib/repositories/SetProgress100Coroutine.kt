package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData

class SetProgress100Coroutine(private val progress: MutableLiveData<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise postValue always receives 100.
        progress?.postValue(100)
    }
}
