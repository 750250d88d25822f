// Stand-in for discrete-scrollview's ScaleTransformer (com.yarolegovich.discretescrollview, not served here):
// shrinks an item by how far it is from the centre, down to minScale one item away.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs
import kotlin.math.min

class ScaleTransformer private constructor(private val minScale: Float) {

    /** position: the item's distance from the centre in item sizes (0 = the current item). */
    fun transformItem(item: View, position: Float) {
        val scale = 1f - (1f - minScale) * min(1f, abs(position))
        item.scaleX = scale
        item.scaleY = scale
    }

    /**
     * This stub's Builder has only setMinScale, while the library's also has setMaxScale,
     * setPivotX and setPivotY, so here the centre item always stays at scale 1.
     */
    class Builder {
        private var minScale = 0.8f

        fun setMinScale(scale: Float): Builder {
            minScale = scale
            return this
        }

        fun build() = ScaleTransformer(minScale)
    }
}
