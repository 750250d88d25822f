// Stand-in for discrete-scrollview's DSVOrientation (com.yarolegovich.discretescrollview, not served here).
package com.yarolegovich.discretescrollview

import androidx.recyclerview.widget.RecyclerView

enum class DSVOrientation(val value: Int) {
    HORIZONTAL(RecyclerView.HORIZONTAL),
    VERTICAL(RecyclerView.VERTICAL)
}
