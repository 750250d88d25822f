package com.pritador.instalib.repositories

import androidx.lifecycle.r

class SetProgress1Coroutine(private val progress: r<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise l always receives 1.
        progress?.l(1)
    }
}
