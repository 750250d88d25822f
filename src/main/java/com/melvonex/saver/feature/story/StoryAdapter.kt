/*
 * Drives the story player with a 50 ms tick on a main-thread handler. Each tick adds elapsed time
 * to the current page and fills its progress bar in thousandths. When the page's duration is
 * reached, the tick moves to the next page. show() is the only place the page changes: it cancels
 * the pending tick, resets the bars, swaps the page view into the frame, tells the listener, and
 * schedules a fresh tick. setPaused and resume only gate the clock, and the tick keeps
 * rescheduling itself while paused.
 */
package com.melvonex.saver.feature.story

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvonex.saver.R

/**
 * Plays the pages one after another inside rootView: a progress bar per page on top, the current
 * page's view below it. Each page stays its duration in seconds, and the save button asks the listener to save the page on screen. next() shows
 * the first page; after the last one the listener hears onStoryComplete.
 */
class StoryAdapter(
    private val context: Context,
    private val storyPages: List<StoryPage>,
    private val rootView: ConstraintLayout,
    private val listener: StoryListener
) {
    private val tickMillis = 50L
    private val handler = Handler(Looper.getMainLooper())
    private val playerView: View =
        LayoutInflater.from(context).inflate(R.layout.story_player, rootView, false)
    private val frame: FrameLayout = playerView.findViewById(R.id.story_frame)
    private val progressBars: List<ProgressBar>
    /**
     * A mutable copy, so seekTo can change a page's length without touching storyPages.
     */
    private val durations = storyPages.map { it.duration }.toMutableList()
    /**
     * Starts at -1, so the first next() shows page 0.
     */
    private var index = -1
    private var elapsed = 0.0
    private var paused = false

    init {
        rootView.addView(
            playerView,
            ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        val bars = playerView.findViewById<LinearLayout>(R.id.story_progress)
        // One bar per page, in page order; max 1000 makes progress the fraction of the page's
        // duration in thousandths.
        progressBars = storyPages.map {
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1000
                // Width 0 with weight 1 splits the row evenly among the bars.
                bars.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        playerView.findViewById<View>(R.id.story_save).setOnClickListener { listener.prepareFeedNode() }
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!paused) {
                // Each tick adds 0.05 s, so a 5 s page takes 100 ticks and its bar rises by 10
                // each tick.
                elapsed += tickMillis / 1000.0
                progressBars[index].progress = (elapsed / durations[index] * 1000).toInt()
                if (elapsed >= durations[index]) {
                    // next() schedules its own tick, so this run must not post again.
                    next()
                    return
                }
            }
            // Rescheduled even while paused, so the clock picks up again within one tick of
            // resume.
            handler.postDelayed(this, tickMillis)
        }
    }

    fun next() {
        show(index + 1)
    }

    private fun show(i: Int) {
        // Cancelling first keeps a single tick chain running, however often next() is called.
        handler.removeCallbacks(tick)
        // Past the last page the tick is already cancelled, so playback stops and index stays on
        // the last page.
        if (i >= storyPages.size) {
            listener.onStoryComplete()
            return
        }
        // Bars before the new page show full and the rest show empty, so the row stays consistent
        // whichever page is shown.
        progressBars.forEachIndexed { n, bar -> bar.progress = if (n < i) 1000 else 0 }
        index = i
        elapsed = 0.0
        paused = false
        frame.removeAllViews()
        frame.addView(storyPages[i].view)
        listener.showStory(storyPages[i].view, this, i)
        handler.postDelayed(tick, tickMillis)
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /**
     * Same effect as setPaused(false).
     */
    fun resume() {
        paused = false
    }

    /**
     * Gives page i a new length in seconds (a video's own length once it is loaded) and starts its
     * time again, when i is the page on screen.
     */
    fun seekTo(i: Int, duration: Double) {
        // Other indices are ignored, so a late load for a page no longer on screen changes
        // nothing.
        if (i == index) {
            durations[i] = duration
            elapsed = 0.0
        }
    }
}
