/*
 * Key-value storage contract for strings, ints, longs, booleans and arbitrary objects, plus key
 * removal; each getter takes a default for a missing key.
 */
package com.melvonex.saver.database.storage

interface AppStorage {
    fun storeString(key: String, value: String)
    fun storeInt(key: String, value: Int)
    fun storeBoolean(key: String, value: Boolean)
    fun <T> storeObject(key: String, value: T)
    fun getString(key: String, defaultValue: String?): String?
    fun getInt(key: String, defaultValue: Int?): Int?
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun <T> getObject(key: String, clazz: Class<T>, defaultValue: T?): T?
    fun getLong(key: String, defaultValue: Long?): Long?
    fun remove(key: String)
}
