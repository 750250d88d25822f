package com.melvonex.saver

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.melvonex.saver.view.activities.DownloadedActivity
import com.melvonex.saver.view.activities.DownloadedFilesActivity
import com.melvonex.saver.view.activities.HighlightActivity
import com.melvonex.saver.view.activities.MainActivity
import com.melvonex.saver.view.fragments.DownloadedFileListFragment
import com.melvonex.saver.view.fragments.HighlightFragment
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.HighlightReelModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 17: the history and highlight hosts set their graphs with the launch extras; "auto" restarts MainActivity. */
class HostsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun shown(activity: FragmentActivity) = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    @Test
    fun hostsSetTheirGraphsWithTheExtrasAndAutoRestartsMain() {
        val user = InstaUserMetadataModel().apply { userId = 1002; userName = "omid.photo" }
        val reel = HighlightReelModel().apply { id = "17840001"; title = "سفر" }
        val highlight = Robolectric.buildActivity(HighlightActivity::class.java,
            Intent(app, HighlightActivity::class.java).putExtra("highlight", reel).putExtra("user", user)).setup().get()
        val grid = shown(highlight) as HighlightFragment
        assertEquals("omid.photo", grid.userMetadata?.userName)
        assertEquals("17840001", (grid.requireArguments().getSerializable("highlight") as HighlightReelModel).id)

        val files = Robolectric.buildActivity(DownloadedFilesActivity::class.java,
            Intent(app, DownloadedFilesActivity::class.java).putExtra("type", "history")).setup().get()
        val list = shown(files)
        assertTrue(list is DownloadedFileListFragment)
        assertEquals("history", list!!.requireArguments().getString("type"))

        val manual = Robolectric.buildActivity(DownloadedActivity::class.java,
            Intent(app, DownloadedActivity::class.java).putExtra("type", "manual")).setup().get()
        assertNull(shadowOf(manual).nextStartedActivity)
        val auto = Robolectric.buildActivity(DownloadedActivity::class.java,
            Intent(app, DownloadedActivity::class.java).putExtra("type", "auto")).setup().get()
        val restart = shadowOf(auto).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }
}
