package com.tonyodev.fetch2.database.i

internal class e_2 : a(6, 7) {

    override fun a(database: e.q.a.b) {
        with(database) {
            // SQLite integer affinity stores the quoted '0' as the integer 0.
            M("ALTER TABLE 'requests' ADD COLUMN '_auto_retry_max_attempts' INTEGER NOT NULL DEFAULT '0'")
            M("ALTER TABLE 'requests' ADD COLUMN '_auto_retry_attempts' INTEGER NOT NULL DEFAULT '0'")
        }
    }
}
