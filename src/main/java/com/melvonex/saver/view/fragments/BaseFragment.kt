/*
 * Supplies every screen fragment with helpers that reach through the host activity. getViewModel
 * casts the activity to BaseActivity, so a fragment that calls it must sit in one; canDownload
 * checks the same cast before a download starts. The root view is stored on every onViewCreated so
 * a subclass can return it again, and subclasses that hold looked-up views override
 * clearViewCache. Profile links go through openUserName, which requestFollow reuses. The selection
 * hooks default to a fragment that never selects.
 */
package com.melvonex.saver.view.fragments

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.viewmodel.MainViewModel

/**
 * Base of every screen fragment: the host activity's view model, the root view kept across view
 * recreation, the progress dialog, the Instagram profile links and the selection mode of the
 * profile tabs.
 */
open class BaseFragment : Fragment() {

    /**
     * The last root view created; it outlives onDestroyView, so a fragment may hand it back
     * from onCreateView instead of inflating again.
     */
    private var cachedView: View? = null

    /**
     * Runs on every view creation, so cachedView always points at the newest root and replaces the
     * previous one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cachedView = view
    }

    fun getCachedView(): View? = cachedView

    /**
     * The MainViewModel of the host activity, which must be a BaseActivity.
     */
    fun getViewModel(): MainViewModel = (requireActivity() as BaseActivity).viewModel

    /**
     * The connection state when called: true when a network is connected.
     */
    fun getNetworkStatus(): LiveData<Boolean> {
        val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo, which means no active network, is not equal to true, so the
        // result is false; each call returns a new LiveData that holds only that one value.
        return MutableLiveData(manager.activeNetworkInfo?.isConnected == true)
    }

    /**
     * A download needs the fragment attached to a BaseActivity, which does the downloading.
     */
    fun canDownload(): Boolean = isAdded && activity is BaseActivity

    /**
     * Shows a progress dialog the user cannot cancel; the caller dismisses it.
     */
    fun showProgressDialog(): AlertDialog =
        AlertDialog.Builder(requireContext()).setView(ProgressBar(requireContext())).setCancelable(false).show()

    /**
     * Fragments that keep looked-up views drop them here when their view is destroyed.
     */
    open fun clearViewCache() {}

    fun hideKeyboard() {
        // The nullable cast and the safe calls do nothing when the fragment has no context; with
        // no view the window token passed is null.
        val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        manager?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Opens the user's profile on Instagram (the Instagram app, or the browser).
     */
    fun openUserName(username: String?) {
        // The username goes into the path as given, so anna gives the path /anna/. startActivity
        // needs the fragment attached.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/$username/")))
    }

    /**
     * A private profile opens in the app only once followed: the user is sent to Instagram to
     * follow it.
     */
    fun requestFollow(username: String?) {
        openUserName(username)
    }

    fun showPrivateProfileMessage(username: String?) {
        // A long Toast that names the username.
        Toast.makeText(context, "پیج $username خصوصی می باشد \n برای مشاهده این پیج در برنامه باید آن را فالو کنید", Toast.LENGTH_LONG).show()
    }

    /**
     * Selection mode of the profile tabs; the tabs override these, the others are never selecting.
     */
    open fun isSelectionMode(): Boolean = false

    open fun startSelectionMode() {}

    open fun stopSelectionMode() {}
}
