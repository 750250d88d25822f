package com.pritador.instalib.repositories

import androidx.lifecycle.r

class SetProgress0Coroutine(private val progress: r<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise l always receives 0.
        progress?.l(0)
    }
}
