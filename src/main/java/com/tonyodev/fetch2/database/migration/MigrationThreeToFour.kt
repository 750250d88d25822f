/*
 * A Room migration from 3 to 4 that adds the non-null integer column _identifier to the requests
 * table.
 */
package com.tonyodev.fetch2.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class MigrationThreeToFour : Migration(3, 4) {

    override fun migrate(database: SupportSQLiteDatabase) {
        with(database) {
            // Rows that already exist get identifier 0.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_identifier' INTEGER NOT NULL DEFAULT 0")

        }
    }
}
