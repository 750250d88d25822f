package com.pritador.instalib.repositories

import androidx.lifecycle.r

class SetProgress40AltCoroutine(private val progress: r<Int>?) {
    fun run() {
        // When progress is null nothing happens; otherwise l always receives 40.
        progress?.l(40)
    }
}
