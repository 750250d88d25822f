/*
 * Checks MainActivity's update dialog. The values storeUpdate writes to appStorage decide at start
 * whether a dialog appears, what type it is and which version it names. A resume more than 30
 * minutes after lastcheck asks the config server, which stores the type, the version and the
 * download link. Each start() builds a new MainActivity, so every start reads what the one before
 * it stored.
 */
package com.melvonex.saver

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.melvonex.saver.view.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A stored update type prompts at start; a resume 30 minutes after the last check asks the config server. */
class UpdatePromptTest : AppTest() {
    /**
     * One minute in milliseconds, matching the System.currentTimeMillis values stored in
     * lastcheck.
     */
    private val minute = 60 * 1000L

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Writes the update type and version, and lastcheck as a decimal string of milliseconds, the
     * same way the activity stores them.
     */
    private fun storeUpdate(type: Int, version: Int, lastCheckMinutesAgo: Long) {
        appStorage.storeInt("UPDATE_AVAILABLE_TYPE", type)
        appStorage.storeInt("UPDATE_AVAILABLE_VERSION", version)
        appStorage.storeString("lastcheck", (System.currentTimeMillis() - lastCheckMinutesAgo * minute).toString())
    }

    @Test
    fun resumeStoresConfigAndStoredTypesPrompt() {
        // last check 31 minutes ago: the resume asks the config server (version 2 > versionCode 1)
        appStorage.storeString("lastcheck", (System.currentTimeMillis() - 31 * minute).toString())
        // Nothing is stored at the first start, so no dialog appears. The config reply arrives
        // afterwards from the resume's check.
        assertNull(start().updateDialog)
        // The wait ends when last_link is stored, and the type and version are then read as stored
        // with it.
        waitFor { appStorage.getString("last_link", null) != null }
        assertEquals(2, appStorage.getInt("UPDATE_AVAILABLE_TYPE", 0))
        assertEquals(2, appStorage.getInt("UPDATE_AVAILABLE_VERSION", 0))
        val link = server.baseUrl + "media/saver-update.apk"
        assertEquals(link, appStorage.getString("last_link", null))

        // The next start finds type 2 stored and shows the optional dialog, which has a negative
        // button.
        val optional = start().updateDialog!!
        assertTrue(optional.isShowing)
        optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(optional.isShowing)
        // the next check stores type 2 for the same version again: no second warning
        storeUpdate(2, 2, 0)
        // Version 2 has already been warned about, so storing type 2 again brings no dialog.
        assertNull(start().updateDialog)

        // Type 1 is the forced prompt: its negative button is hidden, and the positive button
        // opens the stored link and finishes the activity.
        storeUpdate(1, 2, 0)
        val forced = start()
        val dialog = forced.updateDialog!!
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val update = shadowOf(forced).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals(link, update.dataString)
        assertTrue(forced.isFinishing)
    }

    @Test
    fun forcedPromptStaysUntilTappedNewerVersionWarnsAgainRecentCheckAsksNothing() {
        storeUpdate(1, 2, 10)
        val first = start()
        // Back does not close the forced dialog.
        first.updateDialog!!.onBackPressed()
        assertTrue(first.updateDialog!!.isShowing)
        // No link stored yet: the button opens the app's store page.
        first.updateDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=" + first.packageName, shadowOf(first).nextStartedActivity.dataString)

        // UPDATE_WARNED at 2 with version 3 stored makes the update newer than the last warning,
        // so the dialog shows and 3 is recorded.
        appStorage.storeInt("UPDATE_WARNED", 2)
        storeUpdate(2, 3, 10)
        assertTrue(start().updateDialog!!.isShowing)
        assertEquals(3, appStorage.getInt("UPDATE_WARNED", 0))

        // checked 10 minutes ago: the resumes asked nothing (checkConfig returns before launching a request)
        assertNull(appStorage.getString("last_link", null))
    }
}
