/*
 * Shows a tips screen that reveals one of two sections, one for Android 10 (API 29) and above and
 * one for older versions. A close button leaves the screen.
 */
package com.melvonex.saver.view.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.melvonex.saver.R

class Tips : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_tips, container, false)
        // Only the section for the running version is made visible here. The other keeps whatever
        // visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.findViewById<LinearLayout>(R.id.androidq).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.androidlow).visibility = View.VISIBLE
        }
        // Closing goes through the activity's back handling, the same path as the back key.
        view.findViewById<ImageView>(R.id.closeButton).setOnClickListener { activity?.onBackPressed() }
        return view
    }
}
