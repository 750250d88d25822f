/*
 * Flips a mute flag each time the image view is tapped, passes the new value to onMuteChanged, and
 * redraws the icon; the constructor shows the starting icon before wiring the click.
 */
package com.adivery.sdk

import android.widget.ImageView

internal class l1(
    val imageView: ImageView,
    var b: Boolean,
    val onMuteChanged: (Boolean) -> Unit
) {
    init {
        c()
        b()
    }

    fun b() {
        imageView.setOnClickListener { a() }
    }

    fun c() {
        if (b)
            imageView.setImageResource(R.drawable.adivery_ic_unmute)
        else
            imageView.setImageResource(R.drawable.adivery_ic_mute)
    }

    fun a() {
        b = !b
        onMuteChanged(b)
        c()
    }
}
