package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData

class SetProgress0Coroutine(private val progress: MutableLiveData<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise postValue always receives 0.
        progress?.postValue(0)
    }
}
