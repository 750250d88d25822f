package com.melvonex.saver.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.ViewIds
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.PostViewActivity
import com.melvonex.saver.view.adapters.UserStoryItemsAdapter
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
            return instance
        }
    }

    private var selectionMode = false
    private var viewCache: HashMap<Any, Any>? = null
    var userMetadata: InstaUserMetadataModel? = null
    private var adapter: UserStoryItemsAdapter? = null

    /**
     * The result sets the list adapter once. A null response, null items or zero items shows the
     * empty layout instead, and no adapter is set.
     */
    private fun loadStories() {
        vm.getUserStories(userMetadata?.userId).e(k1(), Observer { value ->

            R()?.findViewById<ProgressBar>(ViewIds.loadmore_progress)?.visibility = View.GONE

            if (value == null || value.items == null || value.items?.size == 0) {
                R()?.findViewById<RelativeLayout>(ViewIds.empty_layout)?.visibility = View.VISIBLE
                return@Observer
            }

            R()?.findViewById<RecyclerView>(ViewIds.story_list)?.adapter = UserStoryItemsAdapter(value.items!!) {

                // Type 1 is treated as an image, taking the last candidate as the source and the
                // first as the thumbnail. Every other type is treated as a video, taking the first
                // video version.
                val model = FeedNodeModel().apply {
                    sourceUrl = if (it?.media_type != 1) it?.video_versions?.firstOrNull()?.url else it?.image_versions2?.candidates?.lastOrNull()?.url
                    __typename = if (it?.media_type != 1) "GraphVideo" else "GraphImage"
                    // A null pk becomes the string "null" here, because toString() on a nullable
                    // value does not throw.
                    id = it?.pk.toString()
                    video = it?.media_type != 1
                    thumbnailUrl = it?.image_versions2?.candidates?.firstOrNull()?.url
                    userId = it?.user?.pk
                    // The author fields come from userMetadata, not from the story item, so every
                    // story shows the same profile.
                    userName = userMetadata?.userName
                    userProfilePicture = userMetadata?.profilePictureUrl
                    fullName = userMetadata?.fullName
                }

                val intent = Intent(u(), PostViewActivity::class.java)
                intent.putExtra("postData", model)
                A1(intent)
            }

        })
    }

    /**
     * Adapter and download bar are reset before the flag is cleared. Only a UserProfileFragment
     * returned by G() gets its back arrow back.
     */
    override fun exitSelectionMode() {
        super.exitSelectionMode()
        val rv = R()?.findViewById<RecyclerView>(ViewIds.story_list)
        (rv!!.adapter as UserStoryItemsAdapter).exitSelectionMode()
        R()?.findViewById<LinearLayout>(ViewIds.download_layout)?.visibility = View.GONE

        val f = G()
        if (f is UserProfileFragment) {
            f.showBackArrowIcon()
        }

        selectionMode = false
    }

    override fun isInSelectionMode() = selectionMode

    override fun enterSelectionMode() {
        super.enterSelectionMode()
        val rv = R()?.findViewById<RecyclerView>(ViewIds.story_list)
        (rv!!.adapter as UserStoryItemsAdapter).enterSelectionMode()
        R()?.findViewById<LinearLayout>(ViewIds.download_layout)?.visibility = View.VISIBLE

        selectionMode = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pager_post, container, false)

        // With an adapter already present, the list is reattached without a new fetch. An empty
        // adapter still shows the empty layout.
        if (adapter != null) {
            view.findViewById<ProgressBar>(ViewIds.loadmore_progress).visibility = View.GONE
            view.findViewById<RecyclerView>(ViewIds.story_list)?.adapter = adapter

            if (adapter?.itemCount == 0) {
                view.findViewById<RelativeLayout>(ViewIds.empty_layout)?.visibility = View.VISIBLE
            }
        } else {
            loadStories()
        }

        view.findViewById<LinearLayout>(ViewIds.download_layout).setOnClickListener {

            // Nothing is queued and no dialog is shown when canStartDownload() refuses.
            if (!canStartDownload()) return@setOnClickListener

            val dialog = showLoadingDialog()

            // Queues every selected story that has not been downloaded yet
            GlobalScope.launch {
                val rv = view.findViewById<RecyclerView>(ViewIds.story_list)
                val list = (rv!!.adapter as UserStoryItemsAdapter).getSelectedItems()
                val calculatedList = arrayListOf<FeedNodeModel>()

                list.forEach {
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

                    calculatedList.add(model)
                }

                // Each selected story is downloaded only if no existing download matches its
                // sourceUrl.
                calculatedList.forEachIndexed { index, feedNodeModel ->
                    (n() as BaseActivity).checkExistingDownload(feedNodeModel.sourceUrl) {
                        if (!it) {
                            (n() as BaseActivity).startDownload(calculatedList[index])
                        }
                    }
                }

                // Leaving selection mode touches views, so it runs on the main thread.
                withContext(Dispatchers.Main) {
                    exitSelectionMode()
                    dialog.dismiss()
                }
            }
        }

        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun s0() {
        super.s0()
        clearViewCache()
    }
}
