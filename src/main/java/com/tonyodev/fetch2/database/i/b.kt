package com.tonyodev.fetch2.database.i

internal class b : a(5, 6) {

    override fun a(database: e.q.a.b) {
        with(database) {
            // Rows that already exist get '{}', because a NOT NULL column added to a filled table
            // needs a default.
            M("ALTER TABLE 'requests' ADD COLUMN '_extras' TEXT NOT NULL DEFAULT '{}'")

        }
    }
}
