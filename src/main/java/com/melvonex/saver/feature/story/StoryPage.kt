package com.melvonex.saver.feature.story

import android.view.View
import com.pritador.instalib.models.StoryItemModel

/**
 * One page of the story player: its view, how many seconds it stays, and the story item it shows.
 */
data class StoryPage(
    val view: View,
    val duration: Double,
    val storyItem: StoryItemModel?
)
