// Stands in for Fetch2's requests database (com.tonyodev.fetch2), which is not served: the table
// `requests`, opened at version 7 through the app's six migrations in database/migration.
package com.tonyodev.fetch2.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Extras
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.database.migration.MigrationFiveToSix
import com.tonyodev.fetch2.database.migration.MigrationFourToFive
import com.tonyodev.fetch2.database.migration.MigrationOneToTwo
import com.tonyodev.fetch2.database.migration.MigrationSixToSeven
import com.tonyodev.fetch2.database.migration.MigrationThreeToFour
import com.tonyodev.fetch2.database.migration.MigrationTwoToThree
import org.json.JSONObject

/**
 * One row per request, in the database file `<namespace>.db`. A new file gets the version-1 table
 * and then every migration, so new and upgraded files end with the same columns.
 */
internal class FetchDatabase(context: Context, namespace: String) {

    companion object {
        const val VERSION = 7

        /** The table at version 1; the migrations add the other columns. */
        const val CREATE_TABLE_V1 = "CREATE TABLE IF NOT EXISTS requests (" +
            "_id INTEGER NOT NULL PRIMARY KEY, _url TEXT NOT NULL, _file TEXT NOT NULL, " +
            "_state INTEGER NOT NULL, _downloaded INTEGER NOT NULL, " +
            "_total INTEGER NOT NULL, _failure INTEGER NOT NULL)"

        val MIGRATIONS = listOf(MigrationOneToTwo(), MigrationTwoToThree(), MigrationThreeToFour(),
            MigrationFourToFive(), MigrationFiveToSix(), MigrationSixToSeven())
    }

    /**
     * Fetch2 opens this file through Room, which also checks the stored schema against its own and
     * fails on a mismatch. This stub uses a plain open helper, which goes only by the version
     * number.
     */
    private val helper = FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(context)
            .name("$namespace.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(VERSION) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL(CREATE_TABLE_V1)
                    onUpgrade(db, 1, VERSION)
                }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    MIGRATIONS.filter { it.startVersion >= oldVersion && it.endVersion <= newVersion }
                        .sortedBy { it.startVersion }
                        .forEach { it.migrate(db) }
                }
            })
            .build()
    )

    private val db: SupportSQLiteDatabase by lazy { helper.writableDatabase }

    /** Writes the download's row, replacing the row of the same id. */
    fun save(download: Download) {
        val values = ContentValues().apply {
            put("_id", download.request.id)
            put("_url", download.url)
            put("_file", download.file)
            put("_state", download.status.value)
            put("_downloaded", download.downloaded)
            put("_total", download.total)
            put("_failure", download.error.value)
            put("_enqueue_action", EnqueueAction.REPLACE_EXISTING.value)
            put("_extras", JSONObject(download.extras.map).toString())
            put("_auto_retry_max_attempts", download.autoRetryMaxAttempts)
            put("_auto_retry_attempts", download.autoRetryAttempts)
        }
        db.insert("requests", SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    fun get(id: Int): Download? =
        db.query("SELECT * FROM requests WHERE _id = ?", arrayOf(id)).use { if (it.moveToFirst()) read(it) else null }

    fun delete(id: Int) {
        db.delete("requests", "_id = ?", arrayOf(id))
    }

    private fun read(cursor: Cursor): Download {
        fun column(name: String) = cursor.getColumnIndexOrThrow(name)
        val extras = JSONObject(cursor.getString(column("_extras")))
        val request = Request(cursor.getString(column("_url")), cursor.getString(column("_file")))
        request.id = cursor.getInt(column("_id"))
        request.extras = Extras(extras.keys().asSequence().associateWith { extras.getString(it) })
        return Download(
            request,
            Status.of(cursor.getInt(column("_state"))),
            cursor.getLong(column("_downloaded")),
            cursor.getLong(column("_total")),
            Error.of(cursor.getInt(column("_failure"))),
            cursor.getInt(column("_auto_retry_max_attempts")),
            cursor.getInt(column("_auto_retry_attempts"))
        )
    }
}
