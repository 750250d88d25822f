/*
 * Shows a user's posts as a paged list. The first page comes from the view model, keyed by the
 * user id, and each later page is requested with the cursor from the previous response when the
 * adapter signals load-more. Responses are observed on the view's lifecycle, while the item list
 * and adapter stay on the fragment, so a recreated view reattaches them instead of loading again.
 * Selection mode, switched by startSelectionMode and stopSelectionMode, turns taps into checks and
 * shows a download button. That button fetches each selected post's details in the background and
 * hands posts with no existing download to the activity for sharing.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.PostImageAdapter
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.PostViewActivity
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Post view pager Fragment
 */
class PagerPostFragment : BaseFragment() {

    /**
     * The list handed to the adapter with the first page; later pages are appended to it before
     * the insertion is signalled.
     */
    private var feedItems: ArrayList<FeedNodeModel>? = null
    private var adapter: PostImageAdapter? = null

    private var userMetadata: InstaUserMetadataModel? = null

    private var selectionMode = false
    /**
     * Null until a non-empty first page arrives, so the observer uses it to tell the first page
     * from later ones.
     */
    private var endCursor: String? = null
    private var lastRequestedCursor: String? = null
    /**
     * Starts true so nothing blocks paging before the first response, then is copied from each
     * response.
     */
    private var hasNextPage: Boolean? = true
    /**
     * Set once a response reports no next page and never cleared, so load-more stays off for this
     * fragment.
     */
    private var reachedEnd = false
    private var cache: HashMap<Any, Any>? = null

    companion object {
        fun newInstance(model: InstaUserMetadataModel?): PagerPostFragment {
            val fragment = PagerPostFragment()
            fragment.setUserMetadata(model)
            // Also kept as an argument, so a page restored after a rotation knows its user.
            fragment.arguments = bundleOf("user" to model)
            return fragment
        }
    }

    // Loads one page of posts; the argument is the page cursor, empty for the first page
    private fun loadFeed(cursor: String = "") {
        view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.VISIBLE
        // The argument is a page cursor. Requesting the same cursor as the previous call is
        // ignored, so repeated load-more callbacks for one page start only one request; a
        // destroyed view drops its request with its observer, so the next view asks again.
        if (cursor == lastRequestedCursor) {
            return
        }
        lastRequestedCursor = cursor
        // The branch depends on endCursor: null means no page has been shown yet, so this response
        // is the first page.
        getViewModel().getUserPosts(userMetadata?.userId, cursor).observe(this.viewLifecycleOwner) { it ->
            if (endCursor != null) {
                hasNextPage = it.hasNextPage
                endCursor = it.endCursor
                if (it.hasNextPage == false) {
                    reachedEnd = true
                }
                // Taken before appending so the insertion starts at the old end: with 12 posts
                // shown and 12 new ones, positions 12 to 23 are inserted.
                val curSize: Int = (feedItems?.size ?: 0)
                if (it.feedItems != null) {
                    this.feedItems?.addAll(it.feedItems!!)
                    adapter?.notifyItemRangeInserted(curSize, it.feedItems!!.size)
                }
            } else {
                // An empty or missing first page shows the empty layout and leaves endCursor null
                // and the adapter unset.
                if (it.feedItems == null || it.feedItems?.size == 0) {
                    view?.findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
                } else {
                    hasNextPage = it.hasNextPage
                    endCursor = it.endCursor
                    this.feedItems = it.feedItems
                    // The first callback handles taps on a post, and the second is the adapter's
                    // load-more signal.
                    adapter = PostImageAdapter(feedItems,
                        { postNode, item ->
                            if (selectionMode) {
                                item.isChecked = true
                            } else {
                                openPost(postNode)
                            }
                        },
                        {
                            // Paging stops if there is no next page, no cursor, or the end was
                            // already reached; the cursor passed is the one the repeat check in
                            // loadFeed compares.
                            if (hasNextPage == true && endCursor != null && !reachedEnd)
                                loadFeed(endCursor!!)
                        })
                    view?.findViewById<RecyclerView>(R.id.recycler_posts)?.adapter = adapter
                }
            }
            // Hidden after either branch, once the response has been handled.
            view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.GONE
        }
    }

    /**
     * Opens the post screen by shortcode; a null item sends a null shortcode.
     */
    private fun openPost(feedItem: FeedNodeModel?) {
        val intent = Intent(context, PostViewActivity::class.java)
        intent.putExtra("postType", "post")
        intent.putExtra("postShortcode", feedItem?.shortcode)
        startActivity(intent)
    }

    // Leaves selection mode: clears the selection and hides the download button
    override fun stopSelectionMode() {
        super.stopSelectionMode()
        adapter?.clearSelection()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.GONE
        // Only a UserProfileFragment parent gets its back arrow shown again.
        val parent = parentFragment
        if (parent is UserProfileFragment) {
            parent.showBackArrowIcon()
        }
        // The selectionMode flag is the one isSelectionMode reports.
        selectionMode = false
    }

    override fun isSelectionMode(): Boolean {
        return selectionMode
    }

    // Enters selection mode: lets the adapter mark items and shows the download button
    override fun startSelectionMode() {
        super.startSelectionMode()
        adapter?.enterSelectionMode()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.VISIBLE
        selectionMode = true
    }

    /**
     * These accessors let an outside owner read or preset the list and adapter; a preset adapter
     * makes onCreateView skip loading.
     */
    fun getFeedItems(): ArrayList<FeedNodeModel>? {
        return feedItems
    }

    fun getAdapter(): PostImageAdapter? {
        return adapter
    }

    fun setFeedItems(feedItems: ArrayList<FeedNodeModel>?) {
        this.feedItems = feedItems
    }

    fun setAdapter(adapter: PostImageAdapter?) {
        this.adapter = adapter
    }

    fun setUserMetadata(userMetadata: InstaUserMetadataModel?) {
        this.userMetadata = userMetadata
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_pager_post, container, false)
        // Read from the arguments on every view creation, so the user is known after recreation;
        // this replaces any value given to setUserMetadata.
        userMetadata = arguments?.getSerializable("user") as InstaUserMetadataModel?
        if (adapter != null) {
            view.findViewById<ProgressBar>(R.id.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView?>(R.id.recycler_posts)?.adapter = adapter
            if (adapter?.getItemCount() == 0) {
                view.findViewById<RelativeLayout?>(R.id.layout_empty)?.visibility = View.VISIBLE
            }
        } else {
            loadFeed()
        }

        view.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener { v ->
            if (canDownload()) {
                downloadSelectedPosts(v)
            }
        }
        return view
    }

    private fun downloadSelectedPosts(downloadButton: View?) {
        // Disabled until the work ends, so a second tap cannot start a second run.
        downloadButton?.isClickable = false
        val dialog = showProgressDialog()
        // Taken while attached: the work below may end after the fragment is detached.
        val baseActivity = activity as BaseActivity
        // Runs off the main thread because the detail lookups below are synchronous calls.
        GlobalScope.launch {
            val items = adapter?.getSelectedItems()
            val selectedPosts = ArrayList<FeedNodeModel>()
            // Posts whose details come back null are skipped: with 3 selected and 1 null, only 2
            // are checked.
            items?.forEach { item ->
                val detail = baseActivity.viewModel.getPostDetailSync(item.shortcode)
                if (detail != null) {
                    selectedPosts.add(detail)
                }
            }
            for (i in 0..<selectedPosts.size) {
                // A post is shared only when the check reports no existing download for its source
                // URL.
                baseActivity.checkExistingDownload(selectedPosts[i].sourceUrl) {
                    if (!it) {
                        baseActivity.sharePost(selectedPosts[i])
                    }
                }
            }

            // Views must be changed on the main thread, so the button, selection and dialog are
            // reset there.
            withContext(Dispatchers.Main) {
                downloadButton?.isClickable = true;
                stopSelectionMode()
                dialog.dismiss()
            }
        }
    }

    override fun clearViewCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView();
        clearViewCache()
        // Reset so that the first request from a new view is not taken as a repeat of the old
        // view's request.
        lastRequestedCursor = null
    }

}
