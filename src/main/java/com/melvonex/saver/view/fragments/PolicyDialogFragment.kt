/*
 * Shows either the privacy policy page or the terms page full screen inside a dialog. create()
 * stores the page choice in the arguments, and onCreate applies a full-screen style. onCreateView
 * sets the title and loads the matching URL into a WebView. onStart stretches the window to fill
 * the screen, and the close icon or a cancel dismisses the dialog.
 */
package com.melvonex.saver.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.melvonex.saver.R

class PolicyDialogFragment : DialogFragment() {
    /**
     * 1 selects the privacy policy; any other value selects the terms. Kept in the arguments, so a
     * recreated dialog shows the same page.
     */
    val type: Int
        get() = arguments?.getInt("type") ?: 0

    companion object Factory {
        /**
         * The settings screen passes 1 or 2. Only 1 is tested, so 2 and every other value show the
         * terms page.
         */
        fun create(type: Int): PolicyDialogFragment {
            return PolicyDialogFragment().apply {
                arguments = bundleOf("type" to type)
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // This runs in onStart, once the dialog and its window exist. Both sides match the parent,
        // so the page covers the whole screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        setCancelable(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        if (type == 1) {
            view.findViewById<TextView>(R.id.tv_main_tool_fullname).text = getString(R.string.purchase_dialog_privacy)
            view.findViewById<WebView>(R.id.webview).loadUrl(getString(R.string.privacy_policy_url))
        } else {
            view.findViewById<TextView>(R.id.tv_main_tool_fullname).text = getString(R.string.purchase_dialog_terms)
            view.findViewById<WebView>(R.id.webview).loadUrl(getString(R.string.terms_conditions_url))
        }

        // A wide viewport makes the WebView honour the page's own viewport tag. With overview mode
        // off, the page is not zoomed out to fit the screen width.
        with(view.findViewById<WebView>(R.id.webview).settings) {
            this.loadWithOverviewMode = false
            this.useWideViewPort = true
        }

        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        return view
    }

    private var cache: HashMap<*, *>? = null
    fun clearCache() {
        this.cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
