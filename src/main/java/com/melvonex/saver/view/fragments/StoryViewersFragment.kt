/*
 * Shows the user's active stories in a horizontal carousel and lists the viewers of the centered
 * story below it. Each emission of the stories LiveData rebuilds the carousel adapter and loads
 * the first story's viewers. A swipe calls onCurrentItemChanged, which loads viewers for the new
 * position through the same loadViewers. loadViewers swaps which viewer LiveData is observed,
 * converts the rows and waits for friendship statuses before building the list adapter.
 */
package com.melvonex.saver.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.StoryListAdapter
import com.melvonex.saver.adapters.UserListAdapter
import com.melvonex.saver.utils.Launcher
import com.melvonex.saver.view.activities.BaseActivity
import com.yarolegovich.discretescrollview.DSVOrientation
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import com.pritador.instalib.database.models.EngagedUserModel
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
import com.pritador.instalib.database.models.StoryModel
import com.pritador.instalib.database.models.StoryViewerWithMetadataModel

class StoryViewersFragment : BaseFragment(),
    DiscreteScrollView.OnItemChangedListener<StoryListAdapter.StoryItemHolder> {

    /**
     * Replaced with a new StoryListAdapter on each emission of stories.
     */
    private var adapter: StoryListAdapter? = null
    /**
     * Latest emitted stories; carousel positions index into this list.
     */
    private var stories: List<StoryModel>? = null
    private var storyViewers: LiveData<List<StoryViewerWithMetadataModel>>? = null

    /**
     * Only the story last asked for is observed: the previous story's viewers stop updating the list.
     */
    private fun loadViewers(storyId: String?, view: View?) {
        storyViewers?.removeObservers(this)
        storyViewers = getViewModel().getStoryViewers(storyId)
        storyViewers?.observe(this) { models ->
            if (models != null && models.isEmpty()) {
                view?.findViewById<RecyclerView>(R.id.storyViewersRecyclerView)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.emptyStateLayout)?.visibility = View.VISIBLE
                return@observe
            }
            // A null list skips the empty-state branch above and produces an adapter with no rows.
            val viewers = ArrayList<EngagedUserWithMetadataModel>()
            val userIds = arrayListOf<Long>()
            models?.forEach {
                viewers.add(
                    EngagedUserWithMetadataModel(
                        it.userMetadataModel,
                        it.engagedUserModel ?: EngagedUserModel()
                    )
                )
                // Viewers without a userId still appear in the list but are left out of the
                // friendship query.
                it.userMetadataModel.userId?.let { userIds.add(it) }
            }

            // The viewer adapter is only created once statuses arrive, so each viewer emission
            // shows up after both queries have answered.
            getViewModel().getFriendStatusMany(userIds).observe(this) { friendshipStatuses ->
                if (!isAdded || activity == null) return@observe
                // The attached check just above keeps the BaseActivity cast from running on a
                // detached fragment. For a viewer with isPrivate null whom you don't follow, a
                // click sends a request; with isPrivate false, it opens the profile.
                val viewersAdapter = UserListAdapter(viewers, activity as BaseActivity, false, friendshipStatuses) {
                    // A private (or unknown) account you don't follow sends a
                    // friendship request. Every other case opens the profile.
                    if (!it.engagedUserModel.isYouFollowing && it.userMetadataModel.isPrivate != false) {
                        requestFollow(it.userMetadataModel.userName)
                    } else {
                        // The profile screen receives the viewer's metadata under the key "user".
                        val bundle = bundleOf("user" to it.userMetadataModel)
                        findNavController().navigate(
                            R.id.action_storyViewersFragment_to_userProfileFragment3,
                            bundle
                        )
                    }
                }
                view?.findViewById<RecyclerView>(R.id.storyViewersRecyclerView)?.adapter = viewersAdapter
            }
        }
    }

    override fun onCurrentItemChanged(holder: StoryListAdapter.StoryItemHolder?, position: Int) {
        // When stories is null the id is null, and loadViewers still swaps the observed LiveData.
        val storyId = stories?.get(position)?.storyId
        loadViewers(storyId, view = view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When getCachedView returns a view, it is returned as is and none of the setup below runs
        // again.
        if (getCachedView() != null) return getCachedView()
        val view = inflater.inflate(R.layout.fragment_story_viewers, container, false)
        Launcher.start()
        // Added once per view, not on each emission of stories.
        view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)
            ?.addOnItemChangedListener(this)
        getViewModel().getUserActiveStories().observe(this) {
            stories = it
            if (stories != null) {
                // A new adapter on each emission resets the carousel to the new list.
                adapter = StoryListAdapter(stories!!)
                view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)
                    ?.setOrientation(DSVOrientation.HORIZONTAL)
                view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)?.adapter = adapter
                view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)
                    ?.setItemTransitionTimeMillis(Launcher.delayMillis)
                // Side items shrink to 80% of full size, so the centered story stands out.
                view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)?.setItemTransformer(
                    ScaleTransformer.Builder()
                        .setMinScale(0.8f)
                        .build()
                )

                // The first story's viewers are loaded right here rather than waiting for a swipe.
                // With no story the id is null, and the empty viewer list shows the empty state.
                val storyId = stories?.firstOrNull()?.storyId
                loadViewers(storyId, view)
            }
        }
        return view
    }
}
