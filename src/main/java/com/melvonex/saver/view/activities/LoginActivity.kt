/*
 * Sets up the login screen: the tips pager and help dialog first, then the login button hides the
 * tips and loads the login page in the WebView. captureLogin is installed before any page loads,
 * so the first finished page carrying a session cookie logs in. Its callback restarts MainActivity
 * as a new task, dropping this screen.
 */
package com.melvonex.saver.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.melvonex.saver.R
import com.melvonex.saver.adapters.LoginTipsAdapter
import com.melvonex.saver.view.fragments.PolicyHelpDialogFragment

/**
 * Shows the login tips, then Instagram's login page in a WebView. Once a loaded page leaves a
 * session cookie, the cookie logs in through the view model; the account is stored as the current
 * user and MainActivity starts again as a new task.
 */
class LoginActivity : BaseActivity() {

    companion object {
        const val LOGIN_URL = "https://www.instagram.com/accounts/login/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<ViewPager>(R.id.login_tips_pager).adapter = LoginTipsAdapter(this)
        findViewById<View>(R.id.txt_help).setOnClickListener {
            PolicyHelpDialogFragment.newInstance().show(supportFragmentManager, "help")
        }

        val webView = findViewById<WebView>(R.id.login_webview)
        // Cookies must be accepted, or CookieManager holds no session cookie for captureLogin to
        // find.
        CookieManager.getInstance().setAcceptCookie(true)
        // Uses the inherited view model, which was created for the user current at its first use.
        captureLogin(webView, viewModel) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
        findViewById<View>(R.id.btn_login).setOnClickListener {
            findViewById<View>(R.id.login_tips_layout).visibility = View.GONE
            webView.visibility = View.VISIBLE
            // The page loads only after the tap; until then no cookie check can run.
            webView.loadUrl(LOGIN_URL)
        }
    }
}
