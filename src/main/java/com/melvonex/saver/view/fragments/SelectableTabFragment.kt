/*
 * Gives download tabs the shared Fetch instance. It is read again on every access, so a tab sees
 * it once FetchDownloadManager has set it.
 */
package com.melvonex.saver.view.fragments

import com.melvonex.saver.utils.FetchDownloadManager
import com.tonyodev.fetch2.Fetch

/**
 * A tab that works on the downloads: `fetch` is the app's one Fetch instance, null until
 * FetchDownloadManager is initialised.
 */
open class SelectableTabFragment : BaseFragment() {

    val fetch: Fetch?
        get() = FetchDownloadManager.getSharedFetch()
}
