/*
 * Opens MainActivity at once when the required "type" extra contains "auto"; otherwise it only
 * shows its layout. A missing extra makes the !! throw.
 */
package com.melvonex.saver.view.activities

import android.content.Intent
import android.os.Bundle
import com.melvonex.saver.R

class DownloadedActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dowload)
        val type = intent.getStringExtra("type")!!
        if (type.contains("auto")) {
            if (intent != null) {
                val intent = Intent(this, MainActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK drops the existing task, so going back from
                    // MainActivity does not return to this screen.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
            }
        }

    }


}
