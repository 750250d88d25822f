/*
 * A Room migration from schema 5 to 6 that adds the non-null _extras text column to the requests
 * table.
 */
package com.tonyodev.fetch2.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class MigrationFiveToSix : Migration(5, 6) {

    override fun migrate(database: SupportSQLiteDatabase) {
        with(database) {
            // Rows that already exist get '{}', because a NOT NULL column added to a filled table
            // needs a default.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_extras' TEXT NOT NULL DEFAULT '{}'")

        }
    }
}
