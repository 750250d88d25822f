/*
 * Subclasses WebView, giving the superclass the Context returned by getLollipopFixWebView instead
 * of the one passed in.
 */
package com.melvonex.saver.utils

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

// FIX : Display WebView In Android 5
class LollipopFixWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : WebView(context.getLollipopFixWebView(), attrs, defStyleAttr) {

    /**
     * Allows the view to take focus, including when it is touched.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
