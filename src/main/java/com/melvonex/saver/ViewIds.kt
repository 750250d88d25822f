package com.melvonex.saver

/**
 * Some screens read their view ids as ViewIds.x; they are the ids of R.id.
 */
typealias ViewIds = R.id
