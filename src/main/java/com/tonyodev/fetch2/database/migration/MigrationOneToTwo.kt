/*
 * A Room migration from 1 to 2 that adds the nullable _tag text column to the requests table.
 */
package com.tonyodev.fetch2.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class MigrationOneToTwo : Migration(1, 2) {

    override fun migrate(database: SupportSQLiteDatabase) {
        with(database) {
            // Rows that already exist keep NULL, so code reading _tag must accept null.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_tag' TEXT NULL DEFAULT NULL")

        }
    }
}
