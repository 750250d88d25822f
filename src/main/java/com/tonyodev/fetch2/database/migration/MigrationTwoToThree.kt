/*
 * A Room migration from 2 to 3 that adds the non-null _enqueue_action integer column. Existing
 * rows get the value of the REPLACE_EXISTING action.
 */
package com.tonyodev.fetch2.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.tonyodev.fetch2.EnqueueAction

internal class MigrationTwoToThree : Migration(2, 3) {


    override fun migrate(database: SupportSQLiteDatabase) {
        with(database) {
            // The value is baked into the SQL text when this runs, so changing it later leaves
            // migrated rows untouched.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_enqueue_action' INTEGER NOT NULL DEFAULT ${EnqueueAction.REPLACE_EXISTING.value}")

        }
    }
}
