/*
 * Builds each history host activity with a "type" launch extra and checks what it does with it.
 * DownloadedFilesActivity passes the extra on as an argument to its nav graph's start fragment.
 * DownloadedActivity starts nothing for "manual", and for "auto" it starts MainActivity as a new,
 * cleared task.
 */
package com.melvonex.saver

import android.content.Intent
import com.melvonex.saver.view.activities.DownloadedActivity
import com.melvonex.saver.view.activities.DownloadedFilesActivity
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.DownloadedFileListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The history hosts set their graphs with the launch extras; "auto" restarts MainActivity (HighlightActivity: UserProfileTest). */
class HostsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hostsSetTheirGraphsWithTheExtrasAndAutoRestartsMain() {
        val files = Robolectric.buildActivity(DownloadedFilesActivity::class.java,
            Intent(app, DownloadedFilesActivity::class.java).putExtra("type", "history")).setup().get()
        // The nav host's child fragment manager holds the graph's current destination as its
        // primary navigation fragment.
        val list = files.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment
        assertTrue(list is DownloadedFileListFragment)
        // The launch extra reaches the destination's arguments unchanged.
        assertEquals("history", list!!.requireArguments().getString("type"))

        val manual = Robolectric.buildActivity(DownloadedActivity::class.java,
            Intent(app, DownloadedActivity::class.java).putExtra("type", "manual")).setup().get()
        // A null next-started activity means "manual" launches nothing.
        assertNull(shadowOf(manual).nextStartedActivity)
        val auto = Robolectric.buildActivity(DownloadedActivity::class.java,
            Intent(app, DownloadedActivity::class.java).putExtra("type", "auto")).setup().get()
        val restart = shadowOf(auto).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // The flags are compared exactly, so any extra flag on the restart intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }
}
