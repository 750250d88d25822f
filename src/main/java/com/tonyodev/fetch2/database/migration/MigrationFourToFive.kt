/*
 * A Room migration from 4 to 5 that adds the non-null integer column _download_on_enqueue to the
 * requests table.
 */
package com.tonyodev.fetch2.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class MigrationFourToFive : Migration(4, 5) {

    override fun migrate(database: SupportSQLiteDatabase) {
        with(database) {
            // Rows that already exist get 1 in the new column.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_download_on_enqueue' INTEGER NOT NULL DEFAULT 1")

        }
    }
}
