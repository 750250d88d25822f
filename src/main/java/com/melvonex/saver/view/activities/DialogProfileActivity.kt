/*
 * Shows one user's high-resolution profile picture in a zoomable view, but only when app storage
 * records a login; otherwise it shows a toast saying the user must log in with an Instagram
 * account. onCreate reads the "username" extra and hands it to loadProfilePhoto, which chains two
 * observed viewModel lookups: a user search, then a detail fetch for the pk of the first search
 * result. The close icon finishes the screen, and a fixed message says profile pictures cannot be
 * downloaded.
 */
package com.melvonex.saver.view.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.github.chrisbanes.photoview.PhotoView
import com.pritador.instalib.models.FeedNodeModel

class DialogProfileActivity : BaseActivity() {

    private val feedNodeModel = FeedNodeModel()
    /**
     * Read once in onCreate from the "isLogin" key, which defaults to false when the key has never
     * been stored.
     */
    private var isLoggedIn = false

    fun loadProfilePhoto(username: String) {
        viewModel.searchUsers(username).observe(this) {
            // Only the first search hit is used; with no hits, the pk passed to getFriendDetail is
            // null.
            viewModel.getFriendDetail(it?.users?.firstOrNull()?.user?.pk).observe(this) {
                val photoView = findViewById<PhotoView>(R.id.img_post)
                val url: String? = it?.user?.hd_profile_pic_url_info?.url
                // url is null when the detail has no hd_profile_pic_url_info, and it is passed to
                // loadFromUrl unchanged.
                photoView.loadFromUrl(url)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_show_story)
        isLoggedIn = AppLocator.getAppStorage().getBoolean("isLogin", false)
        try {
            // Calling toString on a missing extra gives the text "null" rather than throwing, so
            // the search would run for "null".
            val username = intent.getStringExtra("username").toString()
            if (isLoggedIn) {
                loadProfilePhoto(username)
            } else {
                Toast.makeText(
                    applicationContext,
                    "برای مشاهده عکس پروفایل باید با حساب اینستاگرام وارد شوید",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Throwable) {
            Toast.makeText(applicationContext, "خطایی رخ داده است لطفا دوباره امتحان کنید", Toast.LENGTH_LONG)
                .show()
            // finish() does not return from onCreate, so the listener and message setup below
            // still run.
            finish()
        }
        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.txt_message).text =
            "به خاطر حفظ حریم خصوصی کاربران امکان دانلود عکس پروفایل وجود ندارد"
        findViewById<TextView>(R.id.txt_message).textSize = 12f
    }
}
