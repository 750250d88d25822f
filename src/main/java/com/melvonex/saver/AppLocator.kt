package com.melvonex.saver

import com.melvonex.saver.database.FollowerStatisticsDatabase
import com.melvonex.saver.database.storage.AppStorage

/**
 * Set in App.onCreate. Reading either property earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var db: FollowerStatisticsDatabase
lateinit var appStorage: AppStorage

/**
 * The getters by which most callers reach the two properties above.
 */
object AppLocator {
    fun getDatabase(): FollowerStatisticsDatabase = db
    fun getAppStorage(): AppStorage = appStorage
}
