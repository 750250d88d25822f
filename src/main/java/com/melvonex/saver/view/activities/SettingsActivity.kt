/*
 * Settings screen that puts a SettingsFragment into settings_container; the back button behaves
 * like system back.
 */
package com.melvonex.saver.view.activities

import android.os.Bundle
import android.widget.ImageView
import com.melvonex.saver.R
import com.melvonex.saver.view.fragments.SettingsFragment

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            onBackPressed()
        }
        // replace adds a new SettingsFragment on every onCreate, including after recreation.
        val settingsTransaction = supportFragmentManager.beginTransaction()
        settingsTransaction.replace(R.id.settings_container, SettingsFragment())
        settingsTransaction.commit()
    }
}
