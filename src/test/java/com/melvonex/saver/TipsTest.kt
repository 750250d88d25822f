/*
 * Opens the home tab, taps its tips link and checks that the Tips fragment shows the section for
 * the device's Android version and hides the other. Close then brings home back. Both screens are
 * found as the primary navigation fragment of the fragment manager that hosts home.
 */
package com.melvonex.saver

import android.os.Looper
import android.view.View
import com.melvonex.saver.view.fragments.HomeFragment
import com.melvonex.saver.view.fragments.Tips
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Home's tips link opens the tips for the device's Android version (here 15: "Q and later"); close goes back. */
class TipsTest : AppTest() {
    @Test
    fun tipsLinkShowsTheVersionsTipsAndCloseGoesBack() {
        val home = openTab()
        val host = home.parentFragmentManager
        home.requireView().findViewById<View>(R.id.tv_tips).performClick()
        // Idling the main looper runs the pending navigation transaction before the fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val tips = host.primaryNavigationFragment as Tips
        val view = tips.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.androidq).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.androidlow).visibility)

        view.findViewById<View>(R.id.closeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After close, the same host's primary fragment must be home again.
        assertTrue(host.primaryNavigationFragment is HomeFragment)
    }
}
