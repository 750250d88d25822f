/*
 * Shows the downloaded posts stored in the app database and lets the user share, repost or delete
 * each one, or clear the history. Each database call runs in a GlobalScope coroutine off the main
 * thread, then switches to Dispatchers.Main before touching views or the adapter. loadAllPosts is
 * the one path that refills the adapter and switches between the list and the empty layout. It
 * runs when the view is created, on swipe-to-refresh, on resume and whenever a Fetch download
 * completes. The Fetch listener is added in onResume and removed in onPause and onDestroy, so
 * completions refresh the list only while the fragment is resumed.
 */
package com.melvonex.saver.view.fragments

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.options.PostAction
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.adapters.DownloadedPostAdapter
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchListener
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadedFileListFragment : SelectableTabFragment() {
    /**
     * Created in onCreateView with an empty list. loadAllPosts fills this same instance, reaching
     * it through the RecyclerView, and the DELETE action removes single items from it.
     */
    private var adapter: DownloadedPostAdapter? = null
    /**
     * Only touched by clearViewCache, which empties it when the view is destroyed; it stays null
     * unless something assigns it.
     */
    private var viewCache: HashMap<Any, Any>? = null
    /**
     * Attached to the fragment's Fetch instance. Progress is only logged, while each completion
     * reloads the whole list so the finished download shows up.
     */
    private val fetchListener: FetchListener = object : AbstractFetchListener() {
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
            Log.d("TestActivity", "Progress: " + download.progress)
        }

        override fun onCompleted(download: Download) {
            super.onCompleted(download)
            Log.d("TestActivity", "Completed ")
            // loadAllPosts reads views, so the reload is posted to the UI thread; if the fragment
            // has no activity, nothing is posted.
            activity?.runOnUiThread {
                loadAllPosts(view)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops completion callbacks from reloading the list while the fragment is paused;
        // onResume adds the listener back.
        fetch?.removeListener(fetchListener)
    }

    override fun onResume() {
        super.onResume()
        fetch?.addListener(fetchListener)
        // Reloading on every resume picks up downloads that finished, or history that changed,
        // while the listener was removed.
        loadAllPosts(view)
    }

    /**
     * Empty body, so the item click callback has no effect.
     */
    private fun onPostUidSelected(uid: Int?) {

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_downloaded_list, container, false)
        rootView.findViewById<ImageView>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }

        // Calls deleteAllHistory on the download DAO in the background, then on the main thread
        // hides the list, shows the empty layout and a long toast. The adapter's items are not
        // touched here; the next loadAllPosts finds no posts and clears them.
        rootView.findViewById<ImageView>(R.id.clearHistoryButton).setOnClickListener {
            GlobalScope.launch {
                AppLocator.getDatabase().downloadDao().deleteAllHistory()
                withContext(Dispatchers.Main) {
                    rootView.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.visibility =
                        View.GONE

                    rootView.findViewById<RelativeLayout>(R.id.emptyLayout)?.visibility =
                        View.VISIBLE

                    Toast.makeText(
                        context,
                        "\u062a\u0627\u0631\u06cc\u062e\u0686\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u0647\u0627\u06cc \u0634\u0645\u0627 \u062d\u0630\u0641 \u06af\u0631\u062f\u06cc\u062f",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Arguments are the starting item list, a click callback that receives a post, and an
        // action callback that receives the post and a PostAction.
        adapter = DownloadedPostAdapter(
            ArrayList(),
            { post ->
                onPostUidSelected(post?.uid)
            },
            { post, action ->
                when (action) {
                    // Loads the post with its downloads by uid, which must be non-null, then picks
                    // video or image sharing from the post type. Only the first download is
                    // shared: its sourcePath is parsed to a Uri and sent with the post text and
                    // forRepost false.
                    PostAction.SHARE -> {
                        GlobalScope.launch {
                            val postWithDownloads =
                                AppLocator.getDatabase().downloadDao()
                                    .getPostWithDownloads(post?.uid!!)
                            withContext(Dispatchers.Main) {
                                // The host must be a BaseActivity. If the fragment was detached
                                // before the query returned, the activity is null and nothing is
                                // shared.
                                val baseActivity = activity as? BaseActivity ?: return@withContext
                                // Example: type GraphStoryVideo goes to shareVideo, GraphSidecar
                                // is decided by its first download, and any other type goes to
                                // shareImage.
                                val isVideo =
                                    postWithDownloads.post.type == "GraphVideo" || postWithDownloads.post.type == "GraphStoryVideo"
                                if (isVideo) {
                                    baseActivity.shareVideo(
                                        postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                        forRepost = false,
                                        postWithDownloads.post.text
                                    )
                                } else if (postWithDownloads.post.type == "GraphSidecar") {
                                    // For a sidecar, a first-download type that contains "Video"
                                    // anywhere, such as "GraphVideo", is shared as video, and any
                                    // other type is shared as an image.
                                    if (postWithDownloads.downloads[0].type?.contains("Video")!!) {
                                        baseActivity.shareVideo(
                                            postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                            forRepost = false,
                                            postWithDownloads.post.text
                                        )
                                    } else {
                                        baseActivity.shareImage(
                                            postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                            forRepost = false,
                                            postWithDownloads.post.text
                                        )
                                    }
                                } else {
                                    baseActivity.shareImage(
                                        postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                        forRepost = false,
                                        postWithDownloads.post.text
                                    )
                                }
                            }
                        }
                    }
                    // Same lookup and branching as SHARE, but every share call passes forRepost
                    // true.
                    PostAction.REPOST -> {
                        GlobalScope.launch {
                            val postWithDownloads =
                                AppLocator.getDatabase().downloadDao()
                                    .getPostWithDownloads(post?.uid!!)
                            withContext(Dispatchers.Main) {
                                val baseActivity = activity as? BaseActivity ?: return@withContext
                                val isVideo =
                                    postWithDownloads.post.type == "GraphVideo" || postWithDownloads.post.type == "GraphStoryVideo"
                                if (isVideo) {
                                    baseActivity.shareVideo(
                                        postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                        forRepost = true,
                                        postWithDownloads.post.text
                                    )
                                } else if (postWithDownloads.post.type == "GraphSidecar") {
                                    // In this branch the sidecar test is an exact match: only a
                                    // first download whose type is exactly "GraphVideo" is shared
                                    // as video.
                                    if (postWithDownloads.downloads[0].type == "GraphVideo") {
                                        baseActivity.shareVideo(
                                            postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                            forRepost = true,
                                            postWithDownloads.post.text
                                        )
                                    } else {
                                        baseActivity.shareImage(
                                            postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                            forRepost = true,
                                            postWithDownloads.post.text
                                        )
                                    }
                                } else {
                                    baseActivity.shareImage(
                                        postWithDownloads.downloads[0].sourcePath?.let { Uri.parse(it) },
                                        forRepost = true,
                                        postWithDownloads.post.text
                                    )
                                }
                            }
                        }
                    }
                    // Steps run in this order: ask Fetch to delete each download of the post, then
                    // the thumbnail download, then delete the download rows, then the post row.
                    // Only after that is the item dropped from the adapter on the main thread.
                    PostAction.DELETE -> {
                        GlobalScope.launch {
                            val postWithDownloads =
                                AppLocator.getDatabase().downloadDao()
                                    .getPostWithDownloads(post?.uid!!)
                            val iterator =
                                postWithDownloads.downloads.iterator()
                            // Each download row must carry a fetchRequestId. fetch is nullable,
                            // and when it is null these deletes are skipped while the database
                            // rows are still removed.
                            while (iterator.hasNext()) {
                                val fetchRequestId =
                                    iterator.next().fetchRequestId
                                fetch?.delete(fetchRequestId!!)
                            }
                            val postFetchId = postWithDownloads.post.thumbnailFetchId
                            fetch?.delete(postFetchId!!)
                            AppLocator.getDatabase().downloadDao()
                                .deleteAllDownloads(postWithDownloads.downloads)
                            AppLocator.getDatabase().downloadDao()
                                .deleteDownloadedPost(
                                    postWithDownloads.post
                                )
                            withContext(Dispatchers.Main) {
                                // Removes just this item instead of reloading, so the list updates
                                // without another query.
                                adapter?.removeItem(
                                    post
                                )
                            }
                        }
                    }
                    else -> {
                    }
                }
            })

        // The layout manager and adapter must be set before the first load, because loadAllPosts
        // finds the adapter through the RecyclerView.
        val layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.layoutManager =
            layoutManager
        rootView.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.adapter = adapter
        loadAllPosts(rootView)
        // Pull-to-refresh reloads the list, and loadAllPosts stops the spinner once the query
        // returns.
        rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { loadAllPosts(rootView) }
        return rootView
    }

    /**
     * Queries every downloaded post in the background, then on the main thread replaces the
     * adapter's items and notifies it of the change. The passed view is used for all lookups; the
     * fetchListener and onResume pass the fragment's current view.
     */
    private fun loadAllPosts(rootView: View?) {
        GlobalScope.launch {
            val posts = AppLocator.getDatabase().downloadDao().getAllDownloadedPosts()
            withContext(Dispatchers.Main) {
                // Reset in both branches so the refresh spinner always stops after a load.
                rootView?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                    false
                // Example: 0 posts shows the empty layout and hides the list with an emptied
                // adapter; 3 posts replaces the items with those 3, hides the empty layout and
                // shows the list.
                if (posts.isEmpty()) {
                    rootView?.findViewById<RelativeLayout>(R.id.emptyLayout)?.visibility =
                        View.VISIBLE

                    (rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.adapter as DownloadedPostAdapter).items
                        ?.clear()
                    rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.adapter?.notifyDataSetChanged()
                    rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.visibility =
                        View.GONE
                } else {
                    (rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.adapter as DownloadedPostAdapter).items
                        ?.clear()
                    (rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.adapter as DownloadedPostAdapter).items
                        ?.addAll(posts)
                    rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.adapter?.notifyDataSetChanged()
                    rootView?.findViewById<RelativeLayout>(R.id.emptyLayout)?.visibility = View.GONE
                    rootView?.findViewById<RecyclerView>(R.id.downloadedRecyclerView)?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener again when the fragment is destroyed; the same call is also made in
        // onPause.
        fetch?.removeListener(fetchListener)
    }

    override fun clearViewCache() {
        // Safe-call, so this does nothing while viewCache is null.
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the view is gone, so cached entries do not outlive the views they came from.
        clearViewCache()
    }
}
