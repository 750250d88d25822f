/*
 * Builds the home screen where a user pastes a link to start a download, and switches a
 * clipboard-watching ClipBoardService on or off for automatic downloads. onCreateView reads the
 * "isLogin" flag into loggedIn once per view, and that value then picks the header, the settings
 * button, whether accounts can be switched and how the download button passes the link on. The
 * login, story-login and warning dialogs are kept in fields so onPause and onDestroy can dismiss
 * them. Downloading and the auto-download toggle both call hasStoragePermission first; it may
 * start a permission request and return false, so the user must tap again after granting. Choosing
 * another account writes its ids and cookie to app storage, logs in with the cookie and restarts
 * MainActivity as a fresh task.
 */
package com.melvonex.saver.view.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.events.ClipBoardService
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.LoginActivity
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.activities.SettingsActivity
import com.pritador.instalib.InstalibSDK
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("SetTextI18n")
class HomeFragment : BaseFragment() {
    private var loginDialog: AlertDialog? = null
    private var storyLoginDialog: AlertDialog? = null
    /**
     * Read from storage only when onCreateView builds a view, so a login finished elsewhere is not
     * seen here until the view is built again.
     */
    private var loggedIn: Boolean = false
    private var warnDialog: AlertDialog? = null

    private var pendingDialog: AlertDialog? = null

    /**
     * Returns true with no check above API 28. On API 23 to 28 it checks WRITE_EXTERNAL_STORAGE,
     * and if that is missing it requests it with permissionRequestCode and returns false at once.
     * The caller then skips its action on this call. Below API 23 the permission is granted at
     * install, so it returns true.
     */
    private fun hasStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { return true }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode)
            return false
        }
        return true
    }

    /**
     * Dismisses every stored dialog so none stays attached while the screen is paused. The fields
     * keep their references, so a later dismiss may hit a dialog that is already closed.
     */
    override fun onPause() {
        super.onPause()
        pendingDialog?.dismiss()
        loginDialog?.dismiss()
        warnDialog?.dismiss()
        storyLoginDialog?.dismiss()
    }

    /**
     * Shown on API 29 and up the first time the auto-download row is tapped. Confirming stores
     * "confirm" = true so later taps skip this dialog, then calls toggleAutoDownload with the same
     * root view so the row's icon and text update. Closing the dialog any other way leaves both
     * the flag and the service unchanged.
     */
    fun showWarnDialog(rootView: View) {
        val dialogView: View =
            LayoutInflater.from(context).inflate(R.layout.fragment_show_warn, null)
        val dialog =
            AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogDark).create()
        dialog.setView(dialogView)
        dialogView.findViewById<View>(R.id.confirm)
            .setOnClickListener {
                AppLocator.getAppStorage().storeBoolean("confirm", true)
                dialog.dismiss()
                toggleAutoDownload(rootView)
            }
        val window =
            dialog.window
        // Sizing the window before show() makes the dialog fill the screen width, with its height
        // fitted to the content.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        warnDialog = dialog
        dialog.show()
    }


    /**
     * Opens LoginActivity on confirm and then dismisses itself. It does not change loggedIn, so
     * the header stays as it was built until the view is created again.
     */
    fun showLoginDialog() {
        val dialogView: View =
            LayoutInflater.from(context).inflate(R.layout.fragment_show_login, null)
        val dialog =
            AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogDark).create()
        dialog.setView(dialogView)
        dialogView.findViewById<View>(R.id.confirm)
            .setOnClickListener {
                val loginIntent = Intent(activity, LoginActivity::class.java)
                startActivity(loginIntent)
                dialog.dismiss()
            }
        val window =
            dialog.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        loginDialog = dialog
        dialog.show()
    }


    /**
     * The dialog is built inside a coroutine switched to the main thread, so the UI work runs
     * after this method returns, not during it. Unlike showLoginDialog, confirming starts
     * LoginActivity but leaves this dialog open.
     */
    fun showStoryLoginDialog() {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                val dialogView: View =
                    LayoutInflater.from(activity)
                        .inflate(R.layout.fragment_show_story_login, null)
                val dialog =
                    AlertDialog.Builder(requireContext(), R.style.AppTheme_DialogDark).create()
                dialog.setView(dialogView)
                dialogView.findViewById<View>(R.id.confirm)
                    .setOnClickListener {
                        val loginIntent =
                            Intent(activity, LoginActivity::class.java)
                        startActivity(loginIntent)
                    }
                val window = dialog.window
                window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                window.setGravity(Gravity.CENTER)

                // Returning true consumes every key event. The default Back handling therefore
                // never runs, and Back closes the dialog only through the explicit dismiss.
                dialog.setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss()
                    }
                    true
                }
                dialog.show()

                // The field is set only after show(). Until this coroutine has run, the lifecycle
                // callbacks have no reference to this dialog and cannot dismiss it.
                setStoryLoginDialog(dialog)

            }
        }
    }

    fun setStoryLoginDialog(dialog :AlertDialog){
        this.storyLoginDialog = dialog
    }


    /**
     * Request code passed to requestPermissions by hasStoragePermission.
     */
    private val permissionRequestCode: Int = 1

    /**
     * Flips ClipBoardService on or off based on its current state, then repaints the icon tint and
     * label found in view to match. It does nothing when hasStoragePermission returns false, so on
     * API 23 to 28 the first tap only triggers the permission request. Turning the service on also
     * casts the host to BaseActivity to call maybeShowAutoAd, so the fragment must sit in a
     * BaseActivity.
     */
    @SuppressLint("SetTextI18n")
    fun toggleAutoDownload(view: View) {
        if (hasStoragePermission()){
            val serviceRunning = ClipBoardService.isServiceRunning()
            if (!serviceRunning) {
                val serviceIntent =
                    Intent(context, ClipBoardService::class.java)
                context?.startService(serviceIntent)

                // The toast goes through a main-thread coroutine, so it appears after the tint and
                // text below are already set.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            "فعال شد",
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }

                // This tint and text must match the running-state branch in onCreateView, which
                // paints the initial state. Change both places together.
                view.findViewById<ImageView>(R.id.auto_download_icon)
                    .setColorFilter(
                        Color.parseColor("#4B8B3B"),
                        android.graphics.PorterDuff.Mode.SRC_IN
                    )
                view.findViewById<TextView>(R.id.auto_download_text)
                    .text = "دانلودر خودکار فعال است"

                (requireActivity() as BaseActivity).maybeShowAutoAd()

            } else if (serviceRunning) {

                // Stopped through the service's own static call rather than through the context
                // with an intent.
                ClipBoardService.stopService()

                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            "غیرفعال شد",
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }
                view.findViewById<ImageView>(R.id.auto_download_icon)
                    .setColorFilter(
                        Color.parseColor("#C62F4D"),
                        android.graphics.PorterDuff.Mode.SRC_IN
                    )
                view.findViewById<TextView>(R.id.auto_download_text)
                    .text =
                    "با فعال سازی دانلودر خودکار بدون نیاز به مراجعه به برنامه فایل دانلود می شود"

            }
        }
    }


    /**
     * Returns the fragment's existing view if there is one. Otherwise it inflates fragment_home
     * and wires every control. All listeners capture rootView and the loggedIn value read here, so
     * they keep acting on that state until the view is rebuilt.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps a second view from being built over an existing one. On a normal first call this
        // is null and the method goes on.
        if (view != null) {
            return view
        }

        val rootView: View = inflater.inflate(R.layout.fragment_home, container, false)

        val downloadButton = rootView.findViewById<RelativeLayout>(R.id.btn_down)


        // The logged-in flag picks one header block: user_detail for a signed-in user, user_all
        // for a guest. The other block is GONE.
        loggedIn = AppLocator.getAppStorage().getBoolean("isLogin", false)
        if (loggedIn) {
            rootView.findViewById<RelativeLayout>(R.id.user_all).apply { visibility = View.GONE }
            rootView.findViewById<RelativeLayout>(R.id.user_detail).apply { visibility = View.VISIBLE }
        } else {
            rootView.findViewById<RelativeLayout>(R.id.user_all).apply { visibility = View.VISIBLE }
            rootView.findViewById<RelativeLayout>(R.id.user_detail).apply { visibility = View.GONE }
        }

        // The view is the lifecycle owner, so this observer goes with this view. Each network
        // observer here reacts separately to the same status.
        getNetworkStatus().observe(viewLifecycleOwner, Observer {
            when (it) {
                true -> if (loggedIn) {
                    // The observer body is empty. Subscribing keeps that LiveData observed for
                    // this view's lifetime, but nothing on this screen reads its value.
                    getViewModel().getCurrentUser()?.observe(viewLifecycleOwner, Observer {})
                }
                // Each network observer shows its own toast. Going offline shows it three times
                // when logged in (two observers here plus the one added near the end) and twice
                // for a guest.
                false -> Toast.makeText(
                    requireContext(),
                    getString(R.string.internet_not_available),
                    Toast.LENGTH_LONG
                )
                    .show()
                else -> {
                }
            }
        })

        // Each true status while logged in starts a new getFriendDetail observation, and each one
        // fills the avatar, greeting and stored following count.
        getNetworkStatus().observe(viewLifecycleOwner, Observer {
            when (it) {
                true ->
                    if (loggedIn) {
                        // A missing or non-numeric stored id makes toLong() throw
                        // NumberFormatException. The empty catch swallows it, and the header then
                        // stays unfilled.
                        try {
                            getViewModel().getFriendDetail(
                                AppLocator.getAppStorage().getString("CurrentUserInstaId", "")
                                    ?.toLong()
                            ).observe(viewLifecycleOwner, Observer {
                                val profileImage =
                                    rootView.findViewById<CircleImageView>(R.id.profile_photo)
                                profileImage.loadFromUrl(
                                    it?.user?.profile_pic_url
                                )
                                // Greets by full name when there is one, otherwise by username.
                                if (it?.user?.full_name.isNullOrEmpty()) {
                                    rootView.findViewById<TextView>(R.id.tv_main_tool_username)
                                        .text = "سلام " + it?.user?.username
                                } else {
                                    rootView.findViewById<TextView>(R.id.tv_main_tool_username)
                                        .text = "سلام " + it?.user?.full_name
                                }
                                // Stores the count as a string. It writes "0" when the response
                                // has no user or no following_count.
                                AppLocator.getAppStorage().storeString(
                                    "following_count",
                                    (it?.user?.following_count ?: 0).toString()
                                )
                            })
                        } catch (e: NumberFormatException) {
                        }
                    }
                false -> Toast.makeText(
                    requireContext(),
                    getString(R.string.internet_not_available),
                    Toast.LENGTH_LONG
                )
                    .show()
                else -> {
                }
            }
        })


        // Only the settings icon in the visible header gets a listener. Both icons open
        // SettingsActivity.
        if (loggedIn) {
            rootView.findViewById<ImageView>(R.id.iv_settings_user).setOnClickListener {
                val intent = Intent(requireContext(), SettingsActivity::class.java)
                startActivity(intent)
            }
        } else {
            rootView.findViewById<ImageView>(R.id.iv_settings_guest).setOnClickListener {
                val intent = Intent(requireContext(), SettingsActivity::class.java)
                startActivity(intent)
            }
        }


        // Only a logged-in user can switch accounts. The sheet's addUser path opens
        // LoginPromptDialog and recreates the activity after login. userSelected does nothing when
        // the chosen account has the same userId as the current one.
        if (loggedIn) {
            rootView.findViewById<RelativeLayout>(R.id.change_user_layout).setOnClickListener {
                AppUserAddBottomSheetDialog.newInstance(addUser = {
                    LoginPromptDialog.newInstance(viewModel = getViewModel(), loginListener = {
                        requireActivity().recreate()
                    }).show(parentFragmentManager, "login")
                }, userSelected = {
                    if (!(BaseActivity.currentUser?.userId == it?.userId)) {
                        // The chosen account's id, uid, name and cookie are written before the
                        // cookie login, so storage already points at the new account when
                        // MainActivity restarts. A null field leaves the old stored value in
                        // place.
                        it?.userId?.let { userId ->
                            AppLocator.getAppStorage().storeString(
                                "CurrentUserInstaId",
                                userId.toString()
                            )
                        }
                        it?.let { user ->
                            AppLocator.getAppStorage().storeObject("CurrentUserId", user.uid)
                        }
                        it?.userName?.let { userName ->
                            AppLocator.getAppStorage().storeString(
                                "CurrentUserName",
                                userName
                            )
                        }
                        it?.cookie?.let { cookie ->
                            AppLocator.getAppStorage().storeString(
                                "InstaCookies",
                                cookie
                            )
                        }
                        // The shared current user changes at once, before the cookie login result
                        // arrives.
                        BaseActivity.currentUser = it
                        // If the chosen account has no cookie, nothing more happens: storage and
                        // currentUser are switched but the screen is not restarted. Otherwise any
                        // login result runs refreshCurrentUser off the main thread. It then
                        // restarts MainActivity with CLEAR_TASK and NEW_TASK, which clears the
                        // task's existing activities.
                        if (!BaseActivity.currentUser?.cookie.isNullOrEmpty()) {
                            getViewModel().loginWithCookie(cookie = BaseActivity.currentUser?.cookie!!).observe(requireActivity(), Observer {
                                GlobalScope.launch {
                                    InstalibSDK.getRepository().refreshCurrentUser()
                                    withContext(Dispatchers.Main) {
                                        val intent =
                                            Intent(context, MainActivity::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                        activity?.finish()
                                    }
                                }
                            })
                        }
                    }
                }).show(parentFragmentManager, "userChange")
            }
        }


        // Clears only the link field and leaves the other state as it is.
        rootView.findViewById<ImageView>(R.id.iv_clear_search).setOnClickListener {
            rootView.findViewById<EditText>(R.id.txt_search_new).text.clear()
        }

        rootView.findViewById<ImageView>(R.id.iv_login).setOnClickListener {
            showLoginDialog()
        }

        // Takes the first item of the primary clip. An empty clipboard makes primaryClip null and
        // the !! throw; the catch swallows that and any other error, so the tap then does nothing.
        rootView.findViewById<ImageView>(R.id.iv_paste).setOnClickListener {
            try {
                val clipboard = requireActivity().applicationContext
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val textToPaste = clipboard.primaryClip!!.getItemAt(0)
                val link = textToPaste.text.toString()
                // A plain substring check: any text containing "instagram" anywhere passes, and
                // the whole clip text is pasted into the field.
                if (link.contains("instagram")) {
                    rootView.findViewById<EditText>(R.id.txt_search_new)?.setText(textToPaste.text)
                } else {
                    Toast.makeText(context, "لینک وارد شده اشتباه است", Toast.LENGTH_LONG)
                        .show()
                }
            } catch (ignored: Throwable) { }
        }


        // Sets the initial tint and text from the service state, matching what toggleAutoDownload
        // sets.
        val serviceRunning = ClipBoardService.isServiceRunning()
        if (!serviceRunning) {
            rootView.findViewById<ImageView>(R.id.auto_download_icon)
                .setColorFilter(
                    Color.parseColor("#C62F4D"),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            rootView.findViewById<TextView>(R.id.auto_download_text)
                .text =
                "با فعال سازی دانلودر خودکار بدون نیاز به مراجعه به برنامه فایل دانلود می شود"
        } else if (serviceRunning) {
            rootView.findViewById<ImageView>(R.id.auto_download_icon)
                .setColorFilter(
                    Color.parseColor("#4B8B3B"),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
            rootView.findViewById<TextView>(R.id.auto_download_text)
                .text = "دانلودر خودکار فعال است"
        }


        // On API 29 and up, a tap shows the warning dialog until "confirm" is stored, and the
        // dialog then does the toggle. Below API 29, or once the flag is stored, a tap toggles
        // directly. For example, on API 30 with no flag: tap shows the dialog, confirm stores true
        // and starts the service, and the next tap stops it with no dialog.
        rootView.findViewById<RelativeLayout>(R.id.auto_download_layout)?.run {
            setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val confirm: Boolean = AppLocator.getAppStorage().getBoolean("confirm", false)
                    if (!confirm) {
                        showWarnDialog(rootView)
                    } else {
                        toggleAutoDownload(rootView)
                    }
                } else toggleAutoDownload(rootView)
            }
        }

        downloadButton?.run {
            setOnClickListener {
                // The link is read when the button is tapped, not when the view is built.
                var url = rootView.findViewById<EditText>(R.id.txt_search_new)
                    ?.text.toString()

                // Blank input only shows a toast. Permission is checked only for non-blank input,
                // and a failed check drops the tap after requesting.
                if (url.isNotBlank()) {
                    if (hasStoragePermission()) {
                        // Story links need a login, so a guest gets the story-login dialog
                        // instead. Post links go to CaptionDialogFragment either way, but a
                        // logged-in user passes the shortcode from extractShortcode while a guest
                        // passes the full URL.
                        if (url.contains("instagram.com/stories") || url.contains("story_media_id=")) {
                            if (loggedIn) {
                                CaptionDialogFragment.newInstance(
                                    "story",
                                    (requireActivity() as BaseActivity).extractShortcode(url)
                                ).show(parentFragmentManager, "caption")
                            } else showStoryLoginDialog()
                        } else {
                            if (loggedIn) {
                                CaptionDialogFragment.newInstance(
                                    "post",
                                    (requireActivity() as BaseActivity).extractShortcode(url)
                                ).show(parentFragmentManager, "caption")
                            } else {
                                CaptionDialogFragment.newInstance(
                                    "post",
                                    url
                                ).show(parentFragmentManager, "caption")
                            }
                        }
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        "لینکی وارد نشده است",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        if (loggedIn) {
            // A third network observer, added only when logged in. Its true branch does nothing,
            // so it only adds another offline toast.
            getNetworkStatus().observe(viewLifecycleOwner, Observer {
                when (it) {
                    true -> {}
                    false -> Toast.makeText(
                        requireContext(),
                        getString(R.string.internet_not_available),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    else -> {}
                }
            })
        }

        val tipsText = rootView.findViewById<TextView>(R.id.tv_tips)
        tipsText?.setOnClickListener {
            // Navigates through the navigation graph action, so this fragment must be hosted by a
            // NavController.
            findNavController().navigate(R.id.action_download_to_tips)
        }


        return rootView
    }

    /**
     * Repeats onPause's dismissals. This also catches dialogs shown after the last pause, such as
     * a story-login dialog whose coroutine ran late.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingDialog?.dismiss()
        loginDialog?.dismiss()
        warnDialog?.dismiss()
        storyLoginDialog?.dismiss()


    }

    /**
     * Each time the fragment becomes menu-visible while attached to a manager, it detaches and
     * reattaches itself in one transaction. That destroys and rebuilds its view, so onCreateView
     * rereads "isLogin" and the service state. The header and the auto-download row then show
     * changes made elsewhere.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible && fragmentManager != null) {
            fragmentManager?.let { manager ->
                val transaction: FragmentTransaction? = manager.beginTransaction()
                transaction?.detach(this)
                transaction?.attach(this)
                transaction?.commit()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
