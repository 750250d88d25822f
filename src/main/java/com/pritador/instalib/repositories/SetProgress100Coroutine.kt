package com.pritador.instalib.repositories

import androidx.lifecycle.r

class SetProgress100Coroutine(private val progress: r<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise l always receives 100.
        progress?.l(100)
    }
}
