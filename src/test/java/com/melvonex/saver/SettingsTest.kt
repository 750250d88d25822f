/*
 * Opens SettingsActivity the way the home screen's settings button does and drives each
 * preference. The clear, purchase and policy items are checked through toasts, a DAO query and the
 * policy dialog's views. Rating is checked through the started intent, and language and theme
 * through the saved preferences, the default locale and the resolved theme. The last steps show
 * that an unknown theme value is accepted but ignored, and that a clear started just before the
 * screen is destroyed still finishes.
 */
package com.melvonex.saver

import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.melvonex.saver.models.SearchHistoryEntityModel
import com.melvonex.saver.view.activities.SettingsActivity
import com.melvonex.saver.view.fragments.PolicyDialogFragment
import com.melvonex.saver.view.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The settings screen opened from Home: history, policy pages, purchase, rating, language, theme. */
class SettingsTest : AppTest() {
    /**
     * Runs the block on a new thread and joins it, so Room DAO calls run off the main thread,
     * which Room refuses by default, and still finish before the next step.
     */
    private fun onWorker(block: () -> Unit) = Thread(block).apply { start(); join() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(settings: SettingsFragment, key: String) {
        settings.findPreference<Preference>(key)!!.performClick()
        idle()
    }

    /** Picks entry [index] in the list dialog of the list preference [key], as a user taps it. */
    private fun choose(settings: SettingsFragment, key: String, index: Int) {
        click(settings, key)
        // The tag under which androidx.preference shows its preference dialogs.
        val dialog = settings.parentFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        (dialog.dialog as AlertDialog).listView.performItemClick(null, index, index.toLong())
        idle()
    }

    /**
     * Opens the policy dialog for the key, closes it with its button and returns its view. The
     * view stays readable after the dialog has been removed.
     */
    private fun policy(settings: SettingsFragment, key: String): View {
        click(settings, key)
        val dialog = settings.parentFragmentManager.findFragmentByTag("privacy_policy") as PolicyDialogFragment
        val view = dialog.requireView()
        view.findViewById<View>(R.id.btn_close).performClick()
        idle()
        assertFalse(dialog.isAdded)
        return view
    }

    @Test
    fun settingsClearPolicyPurchaseRateLanguageTheme() {
        val home = openTab()
        home.requireView().findViewById<View>(R.id.iv_settings_guest).performClick()
        val open = shadowOf(home.requireActivity()).nextStartedActivity
        // Robolectric does not launch the started intent, so SettingsActivity is built from it
        // here.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, open).setup()
        val activity = screen.get()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment

        val history = AppLocator.getDatabase().searchHistoryDao()
        onWorker {
            listOf(1002L, 1003L).forEach { pk ->
                history.insertSearchHistory(SearchHistoryEntityModel().apply { userId = pk; ownerUserId = 1001 })
            }
        }
        click(settings, "clear_search")
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.pref_search_history_clear) }
        // The DAO is queried on a worker thread, like the insert.
        onWorker { assertTrue(history.getSearchHistory(1001).isEmpty()) }

        click(settings, "restore_purchase")
        // Restore purchase only shows a toast here.
        assertEquals(activity.getString(R.string.pref_purchase_restore), ShadowToast.getTextOfLatestToast())

        val privacy = policy(settings, "privacy")
        assertEquals(activity.getString(R.string.purchase_dialog_privacy), privacy.findViewById<TextView>(R.id.tv_main_tool_fullname).text)
        // Each policy item loads its own URL string into the same dialog's web view.
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf(privacy.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        val terms = policy(settings, "disclaimer")
        assertEquals(activity.getString(R.string.terms_conditions_url), shadowOf(terms.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        click(settings, "rateus")
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, rate.action)
        // Rating opens the app-store listing through an ACTION_EDIT intent limited to the store's
        // package.
        assertEquals("com.farsitel.bazaar", rate.`package`)

        val saved = PreferenceManager.getDefaultSharedPreferences(activity)
        choose(settings, "applanguage", 2)
        assertEquals("en", saved.getString("applanguage", null))
        assertEquals(Locale("en"), Locale.getDefault())
        // Picking entry 2 saves "en", switches the default locale, and sets the LanguageChange
        // flag in appStorage.
        assertTrue(appStorage.getBoolean("LanguageChange", false))

        val attr = TypedValue()
        // True only when the theme defines isLightTheme and it is non-zero.
        fun light() = activity.theme.resolveAttribute(R.attr.isLightTheme, attr, true) && attr.data != 0
        assertTrue(light())
        choose(settings, "theme", 1)
        // Entry 1 saves "Dark" and the activity resolves a dark theme afterwards.
        assertEquals("Dark", saved.getString("theme", null))
        assertFalse(light())

        // an unknown theme name: the listener accepts it (so it is saved), the theme stays dark
        assertTrue(settings.findPreference<ListPreference>("theme")!!.callChangeListener("Blue"))
        assertFalse(light())

        // leaving settings before the history is cleared: still cleared, with its toast
        settings.findPreference<Preference>("clear_search")!!.performClick()
        // The screen is destroyed right after the clear tap; the toast is still expected once the
        // work completes.
        screen.pause().stop().destroy()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.pref_search_history_clear) }
    }
}
