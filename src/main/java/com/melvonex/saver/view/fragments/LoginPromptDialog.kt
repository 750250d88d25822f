package com.melvonex.saver.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.melvonex.saver.R
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.viewmodel.MainViewModel

/**
 * Adds an account from the home screen's account sheet: Instagram's login page in a full-screen
 * dialog. Once a loaded page leaves a session cookie, the cookie logs in through the view model,
 * the account is stored as the current user (BaseActivity.storeLogin), and loginListener runs.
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

    private val loginUrl = "https://www.instagram.com/accounts/login/"
    private var viewModel: MainViewModel? = null
    private var loginListener: (() -> Unit)? = null
    private var loggingIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val webView = inflater.inflate(R.layout.dialog_login_prompt, container, false) as WebView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!loggingIn && cookie != null && cookie.contains("sessionid=")) {
                    login(cookie)
                }
            }
        }
        // The signed-in account's cookies are dropped first, so the page asks for another account.
        CookieManager.getInstance().removeAllCookies {
            webView.loadUrl(loginUrl)
        }
        return webView
    }

    private fun login(cookie: String) {
        loggingIn = true
        viewModel?.loginWithCookie(cookie)?.observe(this) { response ->
            if (response?.user?.pk == null) {
                loggingIn = false
                Toast.makeText(requireContext(), getString(R.string.login_failed), Toast.LENGTH_LONG).show()
                return@observe
            }
            (requireActivity() as BaseActivity).storeLogin(response, cookie) {
                dismissAllowingStateLoss()
                loginListener?.invoke()
            }
        }
    }
}
