/*
 * Shows the items of one highlight reel in a three-column grid and opens a tapped item in
 * PostViewActivity. onCreateView reads the reel owner's metadata and the reel itself from the
 * fragment arguments under "user" and "highlight", sets up the grid, then asks the view model for
 * the reel's items by the reel id. Each tapped item is copied into a FeedNodeModel that also
 * carries the owner's name, id and picture, and that model travels to the activity as the
 * "postData" extra.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.HighlightPostAdapter
import com.melvonex.saver.view.activities.PostViewActivity
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import com.pritador.instalib.models.HighlightReelModel

class HighlightFragment : BaseFragment() {

    /**
     * Owner of the reel, read from the arguments on each view creation; only this class can set
     * it, and it fills the owner fields of every post opened from this screen.
     */
    var userMetadata: InstaUserMetadataModel? = null
        private set
    private var highlightReel: HighlightReelModel? = null
    // Fragment-specific cache
    private var cachedViews: HashMap<Any, Any>? = null

    /**
     * Every emission replaces the adapter with a new one built from the emitted list. The observer
     * is bound to the view's lifecycle, so it goes with the view that asked.
     */
    private fun loadHighlights(highlightId: String?) {
        getViewModel().getUserHightlightedStories(highlightId).observe(viewLifecycleOwner, Observer {
            // The list is found through the fragment's current view, so a missing view or list
            // skips the update.
            view?.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView)?.apply {
                adapter = HighlightPostAdapter(it) { item ->

                    val feedNodeModel = FeedNodeModel().apply {
                        sourceUrl = item?.sourceUrl
                        __typename = item?.__typename
                        id = item?.id
                        isVideo = item?.isVideo
                        thumbnailUrl = item?.thumbnailUrl
                        timestamp = item?.timestamp
                        userProfilePicture = userMetadata?.profilePictureUrl
                        userId = userMetadata?.userId
                        userName = userMetadata?.userName
                        fullName = userMetadata?.fullName
                    }
                    val intent =
                        Intent(this@HighlightFragment.context, PostViewActivity::class.java).apply {
                            putExtra("postData", feedNodeModel)
                        }
                    startActivity(intent)
                }
            }
        })
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_highlight, container, false)

        // Three columns; the layout manager is in place before loadHighlights attaches an adapter.
        val gridLayoutManager = GridLayoutManager(context, 3)
        view.findViewById<RecyclerView>(R.id.userHighlightItemsRecyclerView).layoutManager = gridLayoutManager

        // A missing argument gives null, while an argument of another type makes this cast throw.
        userMetadata = arguments?.getSerializable("user") as InstaUserMetadataModel?

        highlightReel = arguments?.getSerializable("highlight") as HighlightReelModel?

        loadHighlights(highlightReel?.id)

        view.findViewById<ImageView>(R.id.img_back).setOnClickListener {
            requireActivity().onBackPressed()
        }

        return view
    }
    override fun clearViewCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
