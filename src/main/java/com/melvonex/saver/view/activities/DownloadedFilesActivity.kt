/*
 * Hosts the download-history navigation graph and passes this activity's intent extras on as the
 * start destination's arguments.
 */
package com.melvonex.saver.view.activities

import android.os.Bundle
import androidx.navigation.findNavController
import com.melvonex.saver.R

class DownloadedFilesActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_files)
        // The graph is set here rather than in the layout, so the extras from this intent can be
        // supplied.
        val navController = findNavController(R.id.nav_host_fragment)
        navController.setGraph(
            R.navigation.nav_history,
            intent.extras
        )

    }
}
