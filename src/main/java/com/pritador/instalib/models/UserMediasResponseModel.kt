/*
 * Holds a media-info answer, whose items are read as story item models.
 */
package com.pritador.instalib.models

/**
 * The media read by its id (a story link).
 */
class UserMediasResponseModel {
    var items: ArrayList<StoryItemModel>? = null
}
