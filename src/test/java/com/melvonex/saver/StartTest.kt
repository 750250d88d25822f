/*
 * Checks the first start: MainActivity opens on the home tab of a four-item bottom bar. App keeps
 * the same DeviceId when onCreate runs a second time, and the SDK stores the licence server's
 * refusal in its own preferences.
 */
package com.melvonex.saver

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonex.saver.view.fragments.HomeFragment
import com.pritador.instalib.security.license.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {

    @Test
    fun startShowsFourTabsAndHomeKeepsDeviceIdAndRecordsTheRefusedLicence() {
        val home = openTab()
        assertTrue(home is HomeFragment)
        val bar = home.requireActivity().findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(4, bar.menu.size())
        assertEquals(R.id.nav_main, bar.selectedItemId)

        val app = RuntimeEnvironment.getApplication() as App
        val deviceId = appStorage.getString("DeviceId", "")
        assertTrue(!deviceId.isNullOrEmpty())
        // A second onCreate behaves like a later start; the id stored by the first one must stay
        // the same.
        app.onCreate()
        assertEquals(deviceId, appStorage.getString("DeviceId", ""))

        // The licence server refuses the key: the SDK records "not valid".
        val licence = app.getSharedPreferences("instalib_license", 0)
        // checkedAt is only present once the check has finished, so valid is read after it. A
        // default of true makes the assertion fail if valid was never written.
        waitFor(20) { licence.contains("checkedAt") }
        assertFalse(licence.getBoolean("valid", true))
        assertFalse(LicenseManager.isValid)
    }
}
