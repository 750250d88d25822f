/*
 * Checks that a requests database left by Fetch at each older schema version, 1 to 6, reaches
 * version 7 when Fetch first opens it. It also checks that the columns the migrations add hold
 * their defaults on a row that was already there. For each version the test builds the file
 * itself: the version-1 table, the migrations up to that version, and one row. A Fetch with the
 * same namespace then opens the file and runs the remaining migrations. A raw connection reads the
 * version and the row back.
 */
package com.tonyodev.fetch2.database

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.melvonex.saver.AppTest
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** A requests database Fetch wrote at version 1..6 is opened at 7 through the six migrations. */
class FetchDatabaseUpgradeTest : AppTest() {

    @Test
    fun everyOldVersionGetsEachMigratedColumnWithItsDefault() {
        val context = RuntimeEnvironment.getApplication()
        for (version in 1..6) {
            // Each version needs its own namespace and so its own file. A file already at 7 would
            // not be created again, so onCreate would not run for the next version.
            val namespace = "دانلودر اینستاگرام $version"
            // The file as Fetch left it at that version: the v1 table, the migrations up to it, one download.
            FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
                .name("$namespace.db").callback(object : SupportSQLiteOpenHelper.Callback(version) {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        db.execSQL(FetchDatabase.CREATE_TABLE_V1)
                        FetchDatabase.MIGRATIONS.filter { it.endVersion <= version }.forEach { it.migrate(db) }
                        db.execSQL("INSERT INTO requests (_id, _url, _file, _state, _downloaded, _total, _failure) " +
                            "VALUES (5, 'http://127.0.0.1/media/a.jpg', '/tmp/a.jpg', 3, 10, 10, 0)")
                    }
                    // Never reached here, because the file is always new and only onCreate runs.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                }).build()).apply { writableDatabase; close() }

            // The app opens it when Fetch first reads a request.
            Fetch.Impl.getInstance(FetchConfiguration.Builder(context).setNamespace(namespace).build()).delete(1)

            SQLiteDatabase.openDatabase(context.getDatabasePath("$namespace.db").path, null, 0).use { db ->
                assertEquals(7, db.version)
                db.rawQuery("SELECT _tag, _enqueue_action, _identifier, _download_on_enqueue, _extras, " +
                    "_auto_retry_max_attempts, _auto_retry_attempts FROM requests WHERE _id = 5", null).use { row ->
                    row.moveToFirst()
                    // read returns integers as Long, so the expected numbers must be 0L and 1L to
                    // compare equal. The message names the version that failed.
                    assertEquals("version $version", listOf(null, 0L, 0L, 1L, "{}", 0L, 0L),
                        (0 until row.columnCount).map { read(row, it) })
                }
            }
        }
    }

    /**
     * Any other column type, floats included, is read back as a string.
     */
    private fun read(row: Cursor, i: Int): Any? = when (row.getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> row.getLong(i)
        else -> row.getString(i)
    }
}
