/*
 * StoryAdapter calls showStory once each page's view is in its frame, onStoryComplete after the
 * last page, and prepareFeedNode from the save button.
 */
package com.melvonex.saver.feature.story

import android.view.View

/**
 * What the story player asks of its screen: fill a page's view when it is shown, hear that the
 * last page has ended, and save the page on screen when its save button is tapped.
 */
interface StoryListener {
    /**
     * index is the value seekTo expects for this page.
     */
    fun showStory(view: View, adapter: StoryAdapter, index: Int)
    fun onStoryComplete()
    fun prepareFeedNode()
}
