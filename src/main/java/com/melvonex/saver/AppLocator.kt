@file:JvmName("AppLocator")

package com.melvonex.saver

import com.melvonex.saver.database.FollowerStatisticsDatabase
import com.melvonex.saver.database.storage.AppStorage

/**
 * Set in App.onCreate. Reading either property earlier throws
 * UninitializedPropertyAccessException.
 */
lateinit var db: FollowerStatisticsDatabase
lateinit var appStorage: AppStorage
