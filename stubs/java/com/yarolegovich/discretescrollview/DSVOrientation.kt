// Stand-in for discrete-scrollview's DSVOrientation (com.yarolegovich.discretescrollview, not served here).
package com.yarolegovich.discretescrollview

/**
 * The library also has VERTICAL, but this stub has only HORIZONTAL.
 */
enum class DSVOrientation { HORIZONTAL }
