/*
 * Room database holding search history, downloaded files and downloaded posts. It is built once
 * per process and shared through getInstance, and its two DAO getters give the rest of the code
 * access to those tables.
 */
package com.melvonex.saver.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.melvonex.saver.models.DownloadEntity
import com.melvonex.saver.models.DownloadedPostEntityModel
import com.melvonex.saver.models.SearchHistoryEntityModel

@Database(
    entities = [SearchHistoryEntityModel::class, DownloadEntity::class,DownloadedPostEntityModel::class],
    version = 10,
    exportSchema = false
)
abstract class FollowerStatisticsDatabase : RoomDatabase() {
    abstract fun searchHistoryDao(): SearchHistoryDao
    abstract fun downloadDao(): DownloadDao

    companion object {
        private const val DB_NAME = "follower-statistics-db"
        private var INSTANCE: FollowerStatisticsDatabase? = null
        private val lock = Any()

        /**
         * The check and build run under lock, so concurrent first calls create one instance; the
         * application context keeps no Activity alive.
         */
        fun getInstance(application: Application): FollowerStatisticsDatabase {

            synchronized(lock) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                        application,
                        FollowerStatisticsDatabase::class.java,
                        DB_NAME
                    ).build()
                }
            }

            return INSTANCE!!
        }
    }
}
