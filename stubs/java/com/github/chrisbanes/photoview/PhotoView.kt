// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served here): the app only shows images in it,
// so it is a plain ImageView.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Unlike PhotoView, this stub has no pinch or double-tap zoom.
 */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
