package com.pritador.instalib.database.models

import androidx.room.Embedded

/**
 * A viewer of a story; engagedUserModel is null when nothing is known of the viewer's relation.
 */
class StoryViewerWithMetadataModel(
    @Embedded var userMetadataModel: InstaUserMetadataModel,
    @Embedded(prefix = "engaged_") var engagedUserModel: EngagedUserModel?
)
