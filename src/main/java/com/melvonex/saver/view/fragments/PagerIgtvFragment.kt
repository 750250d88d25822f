/*
 * Shows a user's IGTV videos in a paged grid and lets the user download a chosen set of them.
 * loadPage fetches pages through the view model, keyed by a cursor. The first response builds the
 * adapter, and later responses are appended to igtvItems. The adapter's bottom callback asks for
 * the next page until a response says there is none. The adapter and list outlive the view, so a
 * recreated view reuses them instead of reloading. Selection mode switches the adapter and the
 * download button on and off.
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
import com.melvonex.saver.adapters.IgtvAdapter
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.PostViewActivity
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.IGTVModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerIgtvFragment : BaseFragment() {
    var userMetadata: InstaUserMetadataModel? = null
    var igtvItems: ArrayList<IGTVModel>? = null
    var adapter: IgtvAdapter? = null
    /**
     * Cursor of the last page received. Null means no page has arrived yet, so loadPage treats the
     * next response as the first page.
     */
    private var endCursor: String? = null
    /**
     * Cursor of the last request made. loadPage uses it to ignore a repeated request for the same
     * page.
     */
    private var lastRequestedCursor: String? = null
    private var selectionMode = false
    private var reachedEnd = false
    /**
     * Nullable because it is copied from the response. Only a value of true lets the bottom
     * callback load more.
     */
    private var hasNextPage: Boolean? = true

    /**
     * Opens the item in PostViewActivity by its shortcode, marked as an ordinary post.
     */
    private fun startPostActivity(igtvModel: IGTVModel?) {
        val intent = Intent(context, PostViewActivity::class.java)
        intent.putExtra("postType", "post")
        intent.putExtra("postShortcode", igtvModel?.shortcode)
        startActivity(intent)
    }

    private fun loadPage(cursor: String?) {
        view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.VISIBLE
        // The bottom callback can fire several times before a response arrives. With the same
        // endCursor, each call after the first returns here, though the progress bar was already
        // shown above.
        if (lastRequestedCursor == cursor) return
        lastRequestedCursor = cursor
        val viewModel = getViewModel()
        // Observed with the view as lifecycle owner; a destroyed view drops its request, so
        // onDestroyView forgets the cursor and the next view asks again.
        viewModel.getUserIgtvs(userMetadata?.userId, cursor).observe(viewLifecycleOwner) {
            view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.GONE
            // Any page after the first. A first response with items sets endCursor, so later
            // responses are appended here.
            if (endCursor != null) {
                hasNextPage = it.hasNextPage
                endCursor = it.endCursor
                if(it.hasNextPage == false) reachedEnd = true
                // The insert is reported from the old size onward. For example, with 12 items
                // shown and 12 new ones, it covers positions 12 through 23.
                val prevSize = igtvItems?.size
                it?.igtvItems?.let { igtvItems?.addAll(it) }
                it?.igtvItems?.let{
                    adapter?.notifyItemRangeInserted(prevSize!!, it.size)
                }
            } else {
                val items = it?.igtvItems
                // An empty or missing first page shows the empty layout and builds no adapter, so
                // no bottom callback can ask for more.
                if (items != null && items.isNotEmpty()) {
                    hasNextPage = it.hasNextPage
                    endCursor = it.endCursor
                    igtvItems = items
                    adapter = IgtvAdapter(igtvItems, onClickItem = {
                        startPostActivity(it)
                    }, onBottomReached = {
                        if (hasNextPage == true && !reachedEnd) {
                            loadPage(endCursor)
                        }
                    })
                    view?.findViewById<RecyclerView>(R.id.recycler_posts)?.adapter = adapter
                } else {
                    view?.findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
                }
            }
            view?.findViewById<RelativeLayout>(R.id.layout_empty)?.visibility
        }
    }

    override fun stopSelectionMode() {
        super.stopSelectionMode()
        adapter?.exitSelectionMode()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.GONE
        // Only a UserProfileFragment parent gets its back arrow restored.
        if (parentFragment is UserProfileFragment) {
            (parentFragment as UserProfileFragment).showBackArrowIcon()
        }
        selectionMode = false
    }

    /**
     * The selectionMode flag is set by startSelectionMode and cleared by stopSelectionMode, so it
     * reports selection mode.
     */
    override fun isSelectionMode(): Boolean {
        return selectionMode
    }

    override fun startSelectionMode() {
        super.startSelectionMode()
        adapter?.enterSelectionMode()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.VISIBLE
        selectionMode = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)
        userMetadata = arguments?.getSerializable("user") as InstaUserMetadataModel?
        if(adapter != null) {
            view.findViewById<ProgressBar>(R.id.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.recycler_posts)?.adapter = adapter
            if(adapter?.itemCount == 0){
                view.findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
            }
        }else {
            // endCursor is still null here, so the response takes the first-page branch in
            // loadPage.
            loadPage("")
        }
        // Downloads the selected posts that are not downloaded yet
        view.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener {
            if (canDownload()) {
                val dialog = showProgressDialog()
                // Taken while attached: the work below may end after the fragment is detached.
                val baseActivity = activity as BaseActivity
                // Runs the detail lookups on a background dispatcher. Selected items whose lookup
                // returns null are left out of the download.
                GlobalScope.launch {
                    val items = adapter?.selectedItems
                    val selectedItems = ArrayList<FeedNodeModel>()
                    if (items != null) {
                        for (item in items) {
                            val igtv = baseActivity.viewModel.getIgtvDetailSync(item.shortcode)
                            if (igtv != null) {
                                // Copies the detail fields into a FeedNodeModel, the type that
                                // checkExistingDownload and sharePost are given.
                                selectedItems.add(FeedNodeModel().apply {
                                    sourceUrl = igtv.sourceUrl
                                    shortcode = igtv.shortcode
                                    __typename = igtv.__typename
                                    commentCount = igtv.commentCount
                                    id = igtv.id
                                    isVideo = igtv.isVideo
                                    text = igtv.text
                                    thumbnailUrl = igtv.thumbnailUrl
                                    timestamp = igtv.timestamp
                                    userId = igtv.userId
                                    userName = igtv.userName
                                    userProfilePicture = igtv.userProfilePicture
                                    fullName = igtv.fullName
                                })
                            }
                        }
                    }
                    for (i in selectedItems.indices) {
                        // Each item is shared for download only when the callback reports no
                        // existing download of its source URL.
                        baseActivity.checkExistingDownload(selectedItems[i].sourceUrl) { exist ->
                            if (!exist) {
                                baseActivity.sharePost(selectedItems[i])
                            }
                        }
                    }
                    // Leaving selection mode and closing the dialog touch views, so they run back
                    // on the main thread after the loops.
                    withContext(Dispatchers.Main) {
                        stopSelectionMode()
                        dialog.dismiss()
                    }
                }
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lastRequestedCursor = null
    }

    companion object {
        fun newInstance(instaUserMetadata: InstaUserMetadataModel?): PagerIgtvFragment {
            val igtvFragment = PagerIgtvFragment()
            igtvFragment.userMetadata = instaUserMetadata
            // Also kept as an argument, so a page restored after a rotation knows its user.
            igtvFragment.arguments = bundleOf("user" to instaUserMetadata)
            return igtvFragment
        }
    }
}
