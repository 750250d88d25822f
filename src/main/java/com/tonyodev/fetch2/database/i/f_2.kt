package com.tonyodev.fetch2.database.i

internal class f_2 : a(3, 4) {

    override fun a(database: e.q.a.b) {
        with(database) {
            // Rows that already exist get identifier 0.
            M("ALTER TABLE 'requests' ADD COLUMN '_identifier' INTEGER NOT NULL DEFAULT 0")

        }
    }
}
