/*
 * Shows a policy and help layout in a dialog fragment stretched to fill the screen, clearing its
 * view cache whenever its view is destroyed.
 */
package com.melvonex.saver.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.melvonex.saver.R

class PolicyHelpDialogFragment : DialogFragment() {

    companion object {
        /**
         * Takes no arguments, so each instance shows the same layout.
         */
        fun newInstance(): PolicyHelpDialogFragment {
            return PolicyHelpDialogFragment()
        }
    }

    private var viewCache: HashMap<Any,Any>? = null

    /**
     * Stretches the dialog window to full width and height. This is skipped when there is no
     * dialog.
     */
    override fun onStart() {
        super.onStart()
        this.dialog?.let {
            it.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false, because the fragment machinery attaches the returned
        // view itself.
        val view = inflater.inflate(R.layout.fragment_policy_help, container, false)
        return view
    }

    fun clearViewCache(){
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
