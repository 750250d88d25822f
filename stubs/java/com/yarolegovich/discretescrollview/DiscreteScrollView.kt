// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview, not served here): a RecyclerView showing
// its items side by side that snaps to one item at a time, scales the items with the given transformer and tells
// its listeners the holder and position of the current item whenever that item changes.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class DiscreteScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface OnItemChangedListener<T : ViewHolder> {
        fun onCurrentItemChanged(viewHolder: T?, adapterPosition: Int)
    }

    private val listeners = mutableListOf<OnItemChangedListener<ViewHolder>>()
    private val linearLayoutManager = LinearLayoutManager(context, HORIZONTAL, false)
    private var transformer: ScaleTransformer? = null
    private var transitionTimeMillis = 150
    private var currentPosition = NO_POSITION

    private val snapHelper = object : PagerSnapHelper() {
        // The snap to the next item takes the set transition time.
        override fun createScroller(layoutManager: LayoutManager): SmoothScroller =
            object : LinearSmoothScroller(context) {
                override fun onTargetFound(targetView: View, state: State, action: Action) {
                    val distance = calculateDistanceToFinalSnap(layoutManager, targetView) ?: return
                    action.update(distance[0], distance[1], transitionTimeMillis, mDecelerateInterpolator)
                }

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                    transitionTimeMillis.toFloat() / displayMetrics.widthPixels
            }
    }

    init {
        layoutManager = linearLayoutManager
        clipToPadding = false
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = transformItems()

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == SCROLL_STATE_IDLE) currentItemChanged()
            }
        })
    }

    /** Items always lie side by side: HORIZONTAL is the one orientation. */
    fun setOrientation(@Suppress("UNUSED_PARAMETER") orientation: DSVOrientation) {}

    fun setItemTransitionTimeMillis(millis: Int) {
        transitionTimeMillis = millis
    }

    /**
     * The library takes any DiscreteScrollItemTransformer, but this stub takes only a
     * ScaleTransformer.
     */
    fun setItemTransformer(transformer: ScaleTransformer) {
        this.transformer = transformer
        transformItems()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ViewHolder> addOnItemChangedListener(listener: OnItemChangedListener<T>) {
        listeners.add(listener as OnItemChangedListener<ViewHolder>)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (centreEnds()) {
            linearLayoutManager.scrollToPositionWithOffset(currentPosition.coerceAtLeast(0), 0)
            super.onLayout(changed, l, t, r, b)
        }
        transformItems()
        currentItemChanged()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        currentPosition = NO_POSITION
        super.setAdapter(adapter)
    }

    private fun currentItemChanged() {
        val view = snapHelper.findSnapView(linearLayoutManager) ?: return
        val position = getChildAdapterPosition(view)
        if (position == NO_POSITION || position == currentPosition) return
        currentPosition = position
        val holder = getChildViewHolder(view)
        listeners.toList().forEach { it.onCurrentItemChanged(holder, position) }
    }

    /** Pads both ends by half the free space, so the first and the last item can stand in the centre. */
    private fun centreEnds(): Boolean {
        val child = getChildAt(0) ?: return false
        val pad = (width - child.width).coerceAtLeast(0) / 2
        if (paddingLeft == pad && paddingRight == pad) return false
        setPadding(pad, 0, pad, 0)
        return true
    }

    private fun transformItems() {
        val transformer = transformer ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.width == 0) continue
            transformer.transformItem(child, ((child.left + child.right) / 2f - width / 2f) / child.width)
        }
    }
}
