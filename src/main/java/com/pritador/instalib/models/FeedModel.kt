/*
 * Holds one page of posts and the cursor for the next page.
 */
package com.pritador.instalib.models

/**
 * One page of a user's posts; endCursor asks for the next page.
 */
class FeedModel {
    var hasNextPage: Boolean? = null
    var endCursor: String? = null
    var feedItems: ArrayList<FeedNodeModel>? = null
}
