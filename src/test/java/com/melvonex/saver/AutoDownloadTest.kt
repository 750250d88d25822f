/*
 * Tests the home screen's auto-download toggle and the ClipBoardService it starts. The first test
 * confirms the API 29+ warning and builds the started service by hand. It then copies post links
 * into the clipboard and checks Fetch completions, the downloads table and the gallery files, and
 * finally turns the toggle off. The second test forces SDK_INT to 28 and checks that tapping the
 * toggle only requests storage permission and leaves the toggle off.
 */
package com.melvonex.saver

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melvonex.saver.events.ClipBoardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The home screen's auto-download row starts ClipBoardService, which downloads copied links. */
class AutoDownloadTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * PorterDuffColorFilter compares colour and mode, so the icon's tint must match these exactly.
     */
    private val green = PorterDuffColorFilter(Color.parseColor("#4B8B3B"), PorterDuff.Mode.SRC_IN)
    private val red = PorterDuffColorFilter(Color.parseColor("#C62F4D"), PorterDuff.Mode.SRC_IN)

    @Test
    fun copiedSidecarLinkIsDownloadedWhileTheDownloaderIsOn() {
        // Installed before any download, so gallery writes go to the temp directory.
        val gallery = installMediaStore()
        // Registered before the toggle, so no completion is missed.
        val done = completedDownloads()
        val view = openTab().requireView()
        val icon = view.findViewById<ImageView>(R.id.auto_download_icon)
        assertEquals(red, icon.colorFilter)

        // The first tap on API 29+ warns; confirming turns the downloader on.
        view.findViewById<View>(R.id.auto_download_layout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertEquals(green, icon.colorFilter)
        assertEquals("دانلودر خودکار فعال است", view.findViewById<TextView>(R.id.auto_download_text).text.toString())
        // Robolectric does not run started services, so the intent the toggle sent is used here to
        // build and create the service.
        val service = Robolectric.buildService(ClipBoardService::class.java, shadowOf(app).nextStartedService).create()

        val base = server.baseUrl
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "${base}instagram.com/p/OmidSide01/"))
        // Three children are expected. Image urls keep their ?w=1080 query.
        val media = listOf("omid_north_1.jpg?w=1080", "omid_north_2.mp4", "omid_north_3.jpg?w=1080").map { base + "media/" + it }
        // Waits for both the callbacks and the table rows, because they arrive separately.
        waitFor(20) { done.size == 3 && downloadedUrls().size == 3 }
        assertEquals(media.toSet(), done.toSet())
        assertEquals(media.toSet(), downloadedUrls().toSet())
        // Only non-empty files are counted, so a file that was created but never written fails the
        // check.
        assertEquals(3, gallery.listFiles()!!.count { it.length() > 0 })

        // A post whose page can't be read (unknown or private) gets the login message and no download.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "${base}instagram.com/p/Missing01/"))
        waitFor { ShadowToast.getTextOfLatestToast() == "برای دانلود این محتوا باید با حساب اینستاگرام وارد شوید" }
        // Still three: the unreadable post added no row.
        assertEquals(3, downloadedUrls().size)
        // Posts without a caption are downloaded too: a video, then a sidecar's two images.
        for ((shortcode, count) in listOf("OmidVid02" to 4, "OmidSide02" to 6)) {
            clipboard.setPrimaryClip(ClipData.newPlainText("link", "${base}instagram.com/p/$shortcode/"))
            waitFor(20) { done.size == count && downloadedUrls().size == count }
        }
        // drop(3) keeps only the completions that came after the first post.
        assertEquals(listOf("omid_city.mp4", "omid_market_1.jpg?w=1080", "omid_market_2.jpg?w=1080").map { base + "media/" + it }.toSet(), done.drop(3).toSet())

        // Confirmed once: the next tap turns it off at once.
        view.findViewById<View>(R.id.auto_download_layout).performClick()
        // The service stops itself. destroy is then called by hand, because Robolectric does not
        // call it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // Checked after destroy, so isServiceRunning reflects the service's own teardown.
        assertFalse(ClipBoardService.isServiceRunning())
        assertEquals(red, icon.colorFilter)
    }

    @Test
    fun withoutStoragePermissionOnApi28NothingToggles() {
        val home = openTab()
        val view = home.requireView()
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK_INT to 28 for the tap only. The finally puts the real value back, so other
        // tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            view.findViewById<View>(R.id.auto_download_layout).performClick()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Only the write-storage permission is requested.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(home.requireActivity()).lastRequestedPermission?.requestedPermissions?.toList())
        // Neither the API 29+ warning dialog nor a service start happens without the permission.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(red, view.findViewById<ImageView>(R.id.auto_download_icon).colorFilter)
    }
}
