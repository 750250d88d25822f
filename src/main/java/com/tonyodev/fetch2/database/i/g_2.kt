package com.tonyodev.fetch2.database.i

import f.e.a.e_2

internal class g_2 : a(2, 3) {


    override fun a(database: e.q.a.b) {
        with(database) {
            // The value is baked into the SQL text when this runs, so changing it later leaves
            // migrated rows untouched.
            M("ALTER TABLE 'requests' ADD COLUMN '_enqueue_action' INTEGER NOT NULL DEFAULT ${e_2.REPLACE_EXISTING.a()}")

        }
    }
}
