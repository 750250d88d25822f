package com.melvonex.saver.utils

import android.content.Context
import android.content.SharedPreferences

class PrivatePreferences(context: Context) {
    private val prefName = "appcenter-app-private"
    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    private var privateMode: Int = 0
    var preferences: SharedPreferences = context.getSharedPreferences(prefName, privateMode)
        private set
}
