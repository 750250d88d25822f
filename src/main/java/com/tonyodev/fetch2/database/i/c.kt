package com.tonyodev.fetch2.database.i

internal class c : a(4, 5) {

    override fun a(database: e.q.a.b) {
        with(database) {
            // Rows that already exist get 1 in the new column.
            M("ALTER TABLE 'requests' ADD COLUMN '_download_on_enqueue' INTEGER NOT NULL DEFAULT 1")

        }
    }
}
