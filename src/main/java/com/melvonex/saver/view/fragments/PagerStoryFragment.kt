/*
 * Shows one user's stories in a list page where a story can be opened alone, or several can be
 * selected and passed on for download. loadStories observes the view model's story list for
 * userMetadata and builds a SelectableStoryAdapter whose click handler turns a story into a
 * FeedNodeModel for PostViewActivity. startSelectionMode and stopSelectionMode switch the adapter
 * and the download bar together and keep the selectionMode flag in step, which isSelectionMode
 * reports. The download button repeats the same conversion for each selected story on a background
 * coroutine, then ends selection mode and closes the progress dialog on the main thread.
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
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.SelectableStoryAdapter
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.PostViewActivity
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.FeedNodeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagerStoryFragment : BaseFragment() {

    companion object {
        fun newInstance(userProfileModel: InstaUserMetadataModel?): PagerStoryFragment {
            val instance = PagerStoryFragment()
            instance.userMetadata = userProfileModel
            // Also kept as an argument, so a page restored after a rotation knows its user.
            instance.arguments = bundleOf("user" to userProfileModel)
            return instance
        }
    }

    /**
     * Tracks the adapter's selection state; both mode methods set it only after the adapter and
     * download bar have been switched.
     */
    private var selectionMode = false
    private var viewCache: HashMap<Any, Any>? = null
    var userMetadata: InstaUserMetadataModel? = null
    private var adapter: SelectableStoryAdapter? = null

    private fun loadStories() {
        // Observing with viewLifecycleOwner ties the observer to this view, so a recreated view
        // registers a fresh observer.
        getViewModel().getUserStories(userMetadata?.userId).observe(viewLifecycleOwner, Observer { value ->

            view?.findViewById<ProgressBar>(R.id.loadmore_progress)?.visibility = View.GONE

            // A null result, null items or an empty list all show the empty layout, and no adapter
            // is attached.
            if (value == null || value.items == null || value.items?.size == 0) {
                view?.findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
                return@Observer
            }

            view?.findViewById<RecyclerView>(R.id.recycler_posts)?.adapter = SelectableStoryAdapter(value.items!!) {

                val model = FeedNodeModel().apply {
                    // A media_type of 1 builds an image model from the last image candidate; any
                    // other value, including a null item, builds a video model from the first
                    // video version.
                    sourceUrl = if (it?.media_type != 1) it?.video_versions?.firstOrNull()?.url else it?.image_versions2?.candidates?.lastOrNull()?.url
                    __typename = if (it?.media_type != 1) "GraphVideo" else "GraphImage"
                    // For a null item this becomes the string "null", since toString on a null
                    // receiver does not throw.
                    id = it?.pk.toString()
                    video = it?.media_type != 1
                    thumbnailUrl = it?.image_versions2?.candidates?.firstOrNull()?.url
                    userId = it?.user?.pk
                    // Profile fields come from userMetadata rather than the story's own user, so
                    // they stay null when no metadata was supplied.
                    userName = userMetadata?.userName
                    userProfilePicture = userMetadata?.profilePictureUrl
                    fullName = userMetadata?.fullName
                }

                val intent = Intent(context, PostViewActivity::class.java)
                intent.putExtra("postData", model)
                startActivity(intent)
            }

        })
    }

    /**
     * Adapter and download bar are reset before the flag is cleared. Only a UserProfileFragment
     * returned by parentFragment gets its back arrow back.
     */
    override fun stopSelectionMode() {
        super.stopSelectionMode()
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler_posts)
        (recyclerView?.adapter as SelectableStoryAdapter?)?.exitSelectionMode()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.GONE

        val parent = parentFragment
        if (parent is UserProfileFragment) {
            parent.showBackArrowIcon()
        }

        selectionMode = false
    }

    /**
     * Reports the flag kept by startSelectionMode and stopSelectionMode.
     */
    override fun isSelectionMode() = selectionMode

    override fun startSelectionMode() {
        super.startSelectionMode()
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler_posts)
        (recyclerView?.adapter as SelectableStoryAdapter?)?.enterSelectionMode()
        view?.findViewById<LinearLayout>(R.id.btn_download)?.visibility = View.VISIBLE

        selectionMode = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)
        // Reading the argument again restores userMetadata when the system recreates the fragment
        // without going through newInstance.
        userMetadata = arguments?.getSerializable("user") as InstaUserMetadataModel?

        if (adapter != null) {
            // With an existing adapter the stories are shown again without reloading, and the
            // spinner is hidden at once.
            view.findViewById<ProgressBar>(R.id.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView>(R.id.recycler_posts)?.adapter = adapter

            if (adapter?.itemCount == 0) {
                view.findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
            }
        } else {
            loadStories()
        }

        view.findViewById<LinearLayout>(R.id.btn_download).setOnClickListener {

            // Nothing is queued and no dialog is shown when canDownload() refuses.
            if (!canDownload()) return@setOnClickListener

            val dialog = showProgressDialog()

            // Queues every selected story that has not been downloaded yet
            GlobalScope.launch {
                val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_posts)
                // A missing adapter yields an empty list, so nothing is queued but selection mode
                // still ends and the dialog closes.
                val selectedStories = (recyclerView?.adapter as SelectableStoryAdapter?)?.selectedItems.orEmpty()
                val selectedPosts = arrayListOf<FeedNodeModel>()

                selectedStories.forEach {
                    val model = FeedNodeModel().apply {
                        sourceUrl = if (it.media_type != 1) it.video_versions?.firstOrNull()?.url else it.image_versions2?.candidates?.lastOrNull()?.url
                        __typename = if (it.media_type != 1) "GraphVideo" else "GraphImage"
                        id = it.pk.toString()
                        video = it.media_type != 1
                        thumbnailUrl = it.image_versions2?.candidates?.firstOrNull()?.url
                        userId = it.user?.pk
                        userName = userMetadata?.userName
                        userProfilePicture = userMetadata?.profilePictureUrl
                        fullName = userMetadata?.fullName
                    }

                    selectedPosts.add(model)
                }

                // The index fetches the same model again; a post goes to sharePost only when
                // checkExistingDownload's callback reports false.
                selectedPosts.forEachIndexed { index, feedNodeModel ->
                    (activity as BaseActivity).checkExistingDownload(feedNodeModel.sourceUrl) {
                        if (!it) {
                            (activity as BaseActivity).sharePost(selectedPosts[index])
                        }
                    }
                }

                // View and dialog changes must run on the main thread, so they are switched there
                // after all posts are handed off.
                withContext(Dispatchers.Main) {
                    stopSelectionMode()
                    dialog.dismiss()
                }
            }
        }

        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
