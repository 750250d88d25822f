/*
 * Opens the library's single Room database, instalib.db, which holds accounts, user metadata,
 * relations, bookmarks, stories, viewers and followers.
 */
package com.pritador.instalib.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pritador.instalib.database.models.AppUserModel
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.database.models.EngagedUserModel
import com.pritador.instalib.database.models.FollowerModel
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.database.models.StoryModel
import com.pritador.instalib.database.models.StoryViewerModel

/**
 * Version 1 with exportSchema off. Changing an entity needs a higher version and a migration, or
 * Room fails when it opens the database.
 */
@Database(
    entities = [AppUserModel::class, InstaUserMetadataModel::class, EngagedUserModel::class,
        EngagedUserBookmarkedModel::class, StoryModel::class, StoryViewerModel::class, FollowerModel::class],
    version = 1,
    exportSchema = false
)
abstract class InstaLibDatabase : RoomDatabase() {
    abstract fun appUserDao(): AppUserDao
    abstract fun userDao(): UserDao
    abstract fun storyDao(): StoryDao

    companion object {
        @Volatile
        private var instance: InstaLibDatabase? = null

        fun getInstance(application: Application): InstaLibDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both pass the first check
                // build only one database; later calls skip the lock altogether.
                instance ?: Room.databaseBuilder(application, InstaLibDatabase::class.java, "instalib.db")
                    .build().also { instance = it }
            }
    }
}
