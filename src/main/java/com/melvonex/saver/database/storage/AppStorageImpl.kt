/*
 * Implements AppStorage on the preferences object held by PrivatePreferences, writing with apply,
 * so the value changes in memory at once and reaches disk in the background. Ints, longs and
 * Gson-serialized objects are kept as strings and parsed back on read, while booleans use the
 * native boolean type. A key must therefore be read with the getter that matches how it was
 * stored.
 */
package com.melvonex.saver.database.storage

import android.content.Context
import com.melvonex.saver.utils.PrivatePreferences
import com.google.gson.Gson

open class AppStorageImpl(context: Context) : AppStorage {
    private var privatePreferences: PrivatePreferences
    var gson: Gson
    override fun storeString(key: String, value: String) {
        val editor = privatePreferences.preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    override fun storeInt(key: String, value: Int) {
        // Kept as text: storeInt("n", 5) writes "5", and getInt parses that back to 5.
        storeString(key, value.toString())
    }

    override fun storeBoolean(key: String, value: Boolean) {
        val editor = privatePreferences.preferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    override fun <T> storeObject(key: String, value: T) {
        val serializedValue = gson.toJson(value)
        storeString(key, serializedValue)
    }

    override fun getString(key: String, defaultValue: String?): String? {
        try {
            val result = privatePreferences.preferences.getString(key, null)
                ?: return defaultValue
            return result
        } catch (e: Exception) {
        }
        return defaultValue
    }

    override fun getInt(key: String, defaultValue: Int?): Int? {
        val serializedString = getString(key, null) ?: return defaultValue
        // Non-numeric text throws NumberFormatException here, which this method does not catch.
        return serializedString.toInt()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        try {
            return privatePreferences.preferences.getBoolean(key, defaultValue)
        } catch (e: Exception) {
        }
        return defaultValue
    }

    override fun <T> getObject(key: String, clazz: Class<T>, defaultValue: T?): T? {
        val serializedValue = getString(key, null) ?: return defaultValue

        return gson.fromJson(serializedValue, clazz)
    }

    /**
     * There is no storeLong, so the value read here must have been written as decimal text, for
     * example through storeString or storeInt.
     */
    override fun getLong(key: String, defaultValue: Long?): Long? {
        val serializedString = getString(key, null) ?: return defaultValue
        return serializedString.toLong()
    }

    override fun remove(key: String) {
        val editor = privatePreferences.preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    init {
        privatePreferences = PrivatePreferences(context)
        gson = Gson()
    }
}
