package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData

class SetProgress40AltCoroutine(private val progress: MutableLiveData<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise postValue always receives 40.
        progress?.postValue(40)
    }
}
