package com.pritador.instalib.database.models

/**
 * A user's metadata with the user's relation to the logged-in account.
 */
class EngagedUserWithMetadataModel(
    var userMetadataModel: InstaUserMetadataModel,
    var engagedUserModel: EngagedUserModel
)
