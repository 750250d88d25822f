package com.pritador.instalib.repositories

import androidx.lifecycle.r

class IncrementProgressCoroutine(private val progress: r<Int>?) {
    fun run() {
        // A null from d() is treated as 0, so the first call gives 1.
        progress?.l((progress.d() ?: 0) + 1)
    }
}
