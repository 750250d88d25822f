/*
 * Holds one page of IGTV videos and the cursor for the next page.
 */
package com.pritador.instalib.models

/**
 * One page of a user's IGTV videos; endCursor asks for the next page.
 */
class IGTVResposeModel {
    var hasNextPage: Boolean? = null
    var endCursor: String? = null
    var igtvItems: ArrayList<IGTVModel>? = null
}
