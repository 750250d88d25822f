/*
 * Shows the app's stored users in a bottom sheet where the person can pick one as the default, add
 * a user or log out. The caller creates it through newInstance, which puts the two callbacks into
 * public fields. onCreateDialog adjusts the window background on newer Android versions.
 * onCreateView returns the inflated layout at once and starts a background coroutine that reads
 * every user and builds a UserAdapter with three handlers. It then attaches that adapter on the
 * main thread, so the list fills in after the sheet appears.
 */
package com.melvonex.saver.view.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.UserAdapter
import com.melvonex.saver.view.activities.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.AppUserModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUserAddBottomSheetDialog : BottomSheetDialogFragment() {

    companion object {
        /**
         * Either callback may be null; the matching action then still dismisses the sheet, and a
         * selection is still saved to the repository.
         */
        fun newInstance(
            addUser: (() -> Unit)?,
            userSelected: ((AppUserModel?) -> Unit)?
        ): AppUserAddBottomSheetDialog {
            return AppUserAddBottomSheetDialog().apply {
                addUserCallback = addUser
                userSelectedCallback = userSelected
            }
        }
    }

    /**
     * Does nothing when the dialog has no window. Otherwise the top inset of the white layer
     * equals the screen height, so that layer starts below the visible area; on a 2340-pixel-tall
     * display it is pushed down 2340 pixels.
     */
    private fun setWindowBackground(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val displayMetrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(displayMetrics)

            // No color is set on this layer, so it paints nothing over the window.
            val transparentBg = GradientDrawable()

            val screenFillingBg = GradientDrawable()
            screenFillingBg.shape = GradientDrawable.RECTANGLE
            // White background
            screenFillingBg.setColor(Color.WHITE)

            val layers: Array<Drawable> = arrayOf(
                transparentBg, screenFillingBg
            )
            // Layer index 1 in setLayerInsetTop below is screenFillingBg, the second array
            // element; reordering the array would move the wrong layer.
            val windowBg = LayerDrawable(layers)
            // Push the white layer down by the screen height
            windowBg.setLayerInsetTop(1, displayMetrics.heightPixels)
            // Set the new background
            window.setBackgroundDrawable(windowBg)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Below API 27 the dialog keeps the background it got from BottomSheetDialogFragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWindowBackground(dialog)
        }
        return dialog
    }

    var addUserCallback: (() -> Unit)? = null
    var userSelectedCallback: ((AppUserModel?) -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_bottom_sheet_app_user_add, container, false)
        // The repository read runs in GlobalScope rather than a lifecycle scope, so onCreateView
        // returns before any users are loaded.
        GlobalScope.launch {
            val allUsers = InstalibSDK.getRepository().getAllUsers()
            // Makes the selected user the only default one, then reports it on the main thread
            val listener: (AppUserModel?) -> Unit = { model ->
                GlobalScope.launch {
                    // Clearing every default before saving the chosen user with isDefault true
                    // leaves that user as the only default. With a null model, all defaults are
                    // cleared and null is passed on to updateAppUser.
                    InstalibSDK.getRepository().updateAllDefaultToFalse()
                    model?.isDefault = true
                    InstalibSDK.getRepository().updateAppUser(model)
                    // Dismissing and invoking the callback wait until both writes finish, so the
                    // caller reads the updated default.
                    withContext(Dispatchers.Main) {
                        dialog?.dismiss()
                        userSelectedCallback?.invoke(model)
                    }
                }
            }
            // The second lambda closes the sheet and notifies addUserCallback. The third logs out
            // through the host activity, which must be a BaseActivity.
            val adapter = UserAdapter(allUsers, listener, {
                dialog?.dismiss()
                addUserCallback?.invoke()
            }, {
                (requireActivity() as BaseActivity).logout()
            })

            // The local view captured here is the inflated layout, so these lookups work after
            // onCreateView has returned.
            withContext(Dispatchers.Main) {
                val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

                // The three lookups find the same RecyclerView. setHasFixedSize tells it that item
                // changes don't alter its own size.
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = layoutManager
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.setHasFixedSize(true)
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
            }
        }
        return view
    }
}
