package com.tonyodev.fetch2.database.i

internal class d_2 : a(1, 2) {

    override fun a(database: e.q.a.b) {
        with(database) {
            // Rows that already exist keep NULL, so code reading _tag must accept null.
            M("ALTER TABLE 'requests' ADD COLUMN '_tag' TEXT NULL DEFAULT NULL")

        }
    }
}
