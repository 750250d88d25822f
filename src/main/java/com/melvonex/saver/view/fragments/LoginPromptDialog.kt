/*
 * Shows Instagram's login page full screen and turns a finished login into a new current account.
 * newInstance puts the view model and listener into fields. onCreateView inflates the WebView and
 * registers it with the host BaseActivity's captureLogin. It then clears all cookies and loads
 * LoginActivity.LOGIN_URL only once that clearing has completed. When captureLogin reports
 * success, the dialog dismisses itself and then calls loginListener.
 */
package com.melvonex.saver.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.melvonex.saver.R
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.LoginActivity
import com.melvonex.saver.viewmodel.MainViewModel

/**
 * Adds an account from the home screen's account sheet: Instagram's login page in a full-screen
 * dialog. Once a loaded page leaves a session cookie, the cookie logs in through the view model,
 * the account is stored as the current user (BaseActivity.captureLogin), and loginListener runs.
 */
class LoginPromptDialog : DialogFragment() {

    companion object {
        /**
         * The arguments live only in fields, so an instance recreated by the system has none.
         */
        fun newInstance(viewModel: MainViewModel, loginListener: () -> Unit): LoginPromptDialog {
            return LoginPromptDialog().apply {
                this.viewModel = viewModel
                this.loginListener = loginListener
            }
        }
    }

    private var viewModel: MainViewModel? = null
    private var loginListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which happens after onCreate, or the
        // full-screen theme is not applied.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists only once the dialog is started, so the match-parent size is
        // set here.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The root of the layout must itself be a WebView, or this cast throws.
        val webView = inflater.inflate(R.layout.dialog_login_prompt, container, false) as WebView
        // With no view model the page still loads, but no login is captured.
        viewModel?.let {
            (requireActivity() as BaseActivity).captureLogin(webView, it) {
                // dismissAllowingStateLoss does not throw when the callback arrives after the
                // state has been saved.
                dismissAllowingStateLoss()
                loginListener?.invoke()
            }
        }
        // The signed-in account's cookies are dropped first, so the page asks for another account.
        CookieManager.getInstance().removeAllCookies {
            webView.loadUrl(LoginActivity.LOGIN_URL)
        }
        return webView
    }
}
