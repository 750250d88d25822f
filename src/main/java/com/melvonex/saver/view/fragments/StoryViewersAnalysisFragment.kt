/*
 * Ranks users by how often they watched the user's stories, with the view picked by the "menuType"
 * argument. The three handled SortFilter values each observe a different view-model query and pass
 * every emission to populateUsers. populateUsers shows the empty state or attaches a
 * StoryViewersAdapter. A tap calls openUserProfile, which fetches the user's details and either
 * navigates to the profile or shows the private-profile message.
 */
package com.melvonex.saver.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.StoryViewersAdapter
import com.melvonex.saver.options.SortFilter
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
import com.pritador.instalib.database.models.UserStoryViewCountModel

class StoryViewersAnalysisFragment : BaseFragment() {
    /**
     * Emptied by clearViewCache, which onDestroyView calls.
     */
    private var cachedViews: HashMap<Any, Any>? = null
    override fun clearViewCache() {
        cachedViews?.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated before the observers are registered, because each observer captures this view
        // to update it.
        val view = inflater.inflate(R.layout.fragment_story_viewers_analysis, container, false)
        // "menuType" must be a SortFilter, or the cast throws. Any other value leaves the list
        // without an adapter.
        when(arguments?.get("menuType") as SortFilter){
            SortFilter.MOST_WATCHED_FOLLOWERS -> {
                // Observers are bound to viewLifecycleOwner, so they stop once the view is
                // destroyed.
                getViewModel().getFollowerMostViewed().observe(viewLifecycleOwner, object : Observer<List<UserStoryViewCountModel>>{
                    override fun onChanged(t: List<UserStoryViewCountModel>?) {
                        populateUsers(t, view)
                    }

                })
            }
            SortFilter.LEAST_WATCHED_FOLLOWERS -> {
                getViewModel().getFollowerLeastViewed().observe(viewLifecycleOwner, object : Observer<List<UserStoryViewCountModel>>{
                    override fun onChanged(t: List<UserStoryViewCountModel>?) {
                        populateUsers(t, view)
                    }

                })
            }
            SortFilter.WATCHED_NOT_FOLLOWERS -> {
                // This case reads from getNotFollowedLeastViewed.
                getViewModel().getNotFollowedLeastViewed().observe(viewLifecycleOwner, object : Observer<List<UserStoryViewCountModel>>{
                    override fun onChanged(t: List<UserStoryViewCountModel>?) {
                        populateUsers(t, view)
                    }

                })
            }
            else -> {}
        }
        return view
    }

    private fun populateUsers(list: List<UserStoryViewCountModel>?, view: View?){
        // Only an empty non-null list shows the empty state; a null list goes to the else branch
        // and reaches the adapter as null.
        if (list != null && list.isEmpty()){
            view?.findViewById<RecyclerView>(R.id.viewersRecyclerView)?.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.emptyStateLayout)?.visibility = View.VISIBLE
        } else {
            val adapter = StoryViewersAdapter(list){
                openUserProfile(it)
            }
            view?.findViewById<RecyclerView>(R.id.viewersRecyclerView)?.adapter = adapter
        }
    }

    fun openUserProfile(userModel: UserStoryViewCountModel?){
        // A null model sends a null id to getUserDetails; each tap registers its own observer, and
        // every later emission of that lookup reruns the decision below.
        getViewModel().getUserDetails(userModel?.userId).observe(viewLifecycleOwner, object : Observer<EngagedUserWithMetadataModel>{
            override fun onChanged(t: EngagedUserWithMetadataModel?) {
                // Open the profile unless it is private and not followed
                if (t?.engagedUserModel?.isYouFollowing == true || t?.userMetadataModel?.isPrivate == false){
                    // The profile destination receives the metadata under the key "user".
                    val data = bundleOf("user" to t?.userMetadataModel)
                    findNavController().navigate(
                        R.id.action_storyViewersAnalysisFragment_to_userProfileFragment3,
                        data
                    )
                } else {
                    // A null result fails both checks, so the message is shown with a null user
                    // name.
                    showPrivateProfileMessage(t?.userMetadataModel?.userName)
                }
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so the cache is emptied once the view is torn down.
        clearViewCache()
    }
}
