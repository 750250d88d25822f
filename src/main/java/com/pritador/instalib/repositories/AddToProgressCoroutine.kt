package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import kotlin.jvm.internal.Ref

class AddToProgressCoroutine(private val progress: MutableLiveData<Int>?, private val increment: Ref.FloatRef) {
    // Adds the accumulated increment to the progress, then resets the increment.
    fun run() {
        // toInt truncates, so an increment of 2.7 adds 2 and the reset drops the 0.7.
        progress?.postValue((progress.value ?: 0) + increment.element.toInt())
        increment.element = 0f
    }
}
