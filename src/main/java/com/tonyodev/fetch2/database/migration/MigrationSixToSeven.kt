/*
 * A Room migration from 6 to 7 that adds two non-null integer retry counters to requests. Both are
 * zero on rows that already exist.
 */
package com.tonyodev.fetch2.database.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class MigrationSixToSeven : Migration(6, 7) {

    override fun migrate(database: SupportSQLiteDatabase) {
        with(database) {
            // SQLite integer affinity stores the quoted '0' as the integer 0.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_auto_retry_max_attempts' INTEGER NOT NULL DEFAULT '0'")
            // This needs its own statement, because SQLite's ALTER TABLE adds only one column at a
            // time.
            execSQL("ALTER TABLE 'requests' ADD COLUMN '_auto_retry_attempts' INTEGER NOT NULL DEFAULT '0'")
        }
    }
}
