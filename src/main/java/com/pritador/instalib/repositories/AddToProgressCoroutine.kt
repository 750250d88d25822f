package com.pritador.instalib.repositories

import androidx.lifecycle.MutableLiveData
import kotlin.jvm.internal.Ref

class AddToProgressCoroutine(private val progress: MutableLiveData<Int>?, private val increment: Ref.FloatRef) {
    // Adds the whole part of the accumulated increment to the progress and keeps the fraction.
    fun run() {
        // toInt truncates, so an increment of 2.7 adds 2 and the 0.7 stays for the next run.
        progress?.postValue((progress.value ?: 0) + increment.element.toInt())
        increment.element -= increment.element.toInt()
    }
}
