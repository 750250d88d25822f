/*
 * Opens one private SharedPreferences store under a fixed name and exposes it.
 */
package com.melvonex.saver.utils

import android.content.Context
import android.content.SharedPreferences

class PrivatePreferences(context: Context) {
    private val prefName = "appcenter-app-private"
    private var privateMode: Int = Context.MODE_PRIVATE
    /**
     * Opened once at construction; the private setter stops callers replacing it.
     */
    var preferences: SharedPreferences = context.getSharedPreferences(prefName, privateMode)
        private set
}
