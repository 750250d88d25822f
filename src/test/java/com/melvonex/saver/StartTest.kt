package com.melvonex.saver

import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun startShowsFourTabsAndHomeAndKeepsDeviceId() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(4, bar.menu.size())
        assertEquals(R.id.nav_main, bar.selectedItemId)
        val home = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment
        assertTrue(home is HomeFragment)

        val deviceId = appStorage.getString("DeviceId", "")
        assertTrue(!deviceId.isNullOrEmpty())
        (RuntimeEnvironment.getApplication() as App).onCreate()
        assertEquals(deviceId, appStorage.getString("DeviceId", ""))
    }
}
