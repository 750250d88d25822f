/*
 * Builds the settings screen from the preferences XML and attaches click and change handlers to
 * entries looked up by key. A key that is not found gets no handler, because every lookup goes
 * through ?. first. Clicks open a store page, clear search history in the background, show a
 * restore message or open the policy dialog. Choosing a language or theme changes the locale or
 * theme and first sets a flag in storage. onCreate assigns that storage, and the handlers only
 * read it later, when the user changes a value.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.database.storage.AppStorage
import com.melvonex.saver.database.storage.AppStorageImpl
import com.melvonex.saver.utils.changeLocale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class SettingsFragment : PreferenceFragmentCompat() {
    var storage : AppStorage? = null
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // The summary is the localized title followed by a fixed version string.
        findPreference<Preference>("version")?.summary =
            getString(R.string.preferences_title_version) + ": 3.2.5"

        findPreference<Preference>("rateus")?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val marketPage = "bazaar://details?id=com.example.app"
                    // The store link opens through an intent bound to a single package. If that
                    // app is not installed, startActivity throws ActivityNotFoundException, which
                    // is caught so nothing happens. The click is still reported as handled.
                    val intent = Intent(Intent.ACTION_EDIT).apply {
                        data = Uri.parse(marketPage)
                        setPackage("com.farsitel.bazaar")
                    }
                    try {
                        startActivity(intent)
                    } catch (e: android.content.ActivityNotFoundException) {

                    }
                    return true
                }
            }
        val privacyPreference = findPreference<Preference>("privacy")
        val disclaimerPreference = findPreference<Preference>("disclaimer")
        val clearSearchPreference = findPreference<Preference>("clear_search")
        val restorePurchasePreference = findPreference<Preference>("restore_purchase")

        clearSearchPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // The delete runs off the main thread. The toast switches back to Main because a
                // toast has to be shown from the main thread. It uses the application's context,
                // which outlives this screen.
                val context = requireContext().applicationContext
                GlobalScope.launch {
                    // GlobalScope is not tied to this fragment, so the delete and the toast still
                    // run if the screen closes first.
                    AppLocator.getDatabase().searchHistoryDao().deleteAllSearchHistory()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.pref_search_history_clear),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                return true
            }
        }

        restorePurchasePreference?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // This click only shows a message and does nothing else.
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.pref_purchase_restore),
                        Toast.LENGTH_LONG
                    ).show()
                    return true
                }
            }

        privacyPreference?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val fragment = PolicyDialogFragment.Factory.create(1)
                    fragment.show(parentFragmentManager, "privacy_policy")
                    return true
                }
            }

        disclaimerPreference?.onPreferenceClickListener =
            object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // 2 is not 1, so the dialog shows the terms page. Both dialogs use the same
                    // fragment tag.
                    val fragment = PolicyDialogFragment.Factory.create(2)
                    fragment.show(parentFragmentManager, "privacy_policy")
                    return true
                }
            }

        findPreference<ListPreference>("applanguage")?.onPreferenceChangeListener =
            object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                    // The theme handler below sets this same flag. Returning true lets the list
                    // preference save the new value.
                    storage?.storeBoolean("LanguageChange", true)
                    // "default" maps to the device locale's language code, for example "en". Any
                    // other entry value is passed as it is.
                    if (newValue == "default") {
                        context?.changeLocale(Locale.getDefault().language)
                    } else {
                        context?.changeLocale(newValue.toString())
                    }
                    return true
                }
            }

        findPreference<ListPreference>("theme")?.onPreferenceChangeListener =
            object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                    storage?.storeBoolean("LanguageChange", true)
                    // "0" selects the base theme. Any other value becomes a style name with
                    // "Theme" appended, so "Dark" looks up the style DarkTheme. getIdentifier
                    // returns 0 when no such style exists, so an unknown value leaves the theme
                    // unchanged.
                    if (newValue == "0") {
                        context?.setTheme(R.style.AppTheme)
                    } else {
                        val resource = resources.getIdentifier(
                            "${newValue}Theme",
                            "style",
                            context?.packageName
                        )
                        if (resource > 0) {
                            context?.setTheme(resource)
                        }
                    }
                    return true
                }

            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The storage is created here with requireContext(), which is available because the
        // fragment is attached by the time onCreate runs.
        storage = AppStorageImpl(requireContext())
    }

    private var cache: HashMap<*, *>? = null
    fun clearCache() {
        this.cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
