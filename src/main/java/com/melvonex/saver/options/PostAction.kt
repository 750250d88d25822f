/*
 * Enumerates the actions offered on a post: share, repost, delete.
 */
package com.melvonex.saver.options

enum class PostAction {
    SHARE,
    REPOST,
    DELETE
}
