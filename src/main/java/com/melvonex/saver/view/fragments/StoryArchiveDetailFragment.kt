/*
 * Shows one archived story in a horizontal carousel and lists the users who viewed it.
 * onCreateView reads the story from the "storyItem" argument, wraps it in a one-item list for the
 * carousel adapter, and passes its id to loadViewers. loadViewers runs two lookups in sequence: it
 * observes the story's viewers, builds the rows and collects their user ids, then observes
 * friendship statuses for those ids and only then attaches the list adapter. Tapping a viewer
 * either navigates to that user's profile or shows the private-profile message.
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
import com.pritador.instalib.models.FriendshipShowManyItemModel

class StoryArchiveDetailFragment : BaseFragment(){
    /**
     * Backs the carousel; onCreateView appends the argument story, and storyList[0] is the story
     * whose viewers are loaded.
     */
    private var storyList = ArrayList<StoryModel>()
    private var storyPagerAdapter: StoryListAdapter? = null
    /**
     * Emptied by clearViewCache, which onDestroyView calls.
     */
    private var cachedViews: HashMap<Any, Any>? = null

    private fun loadViewers(storyId: String, view: View?){
        getViewModel().getStoryViewers(storyId).observe(viewLifecycleOwner, object :
            Observer<List<StoryViewerWithMetadataModel>?> {
            override fun onChanged(t: List<StoryViewerWithMetadataModel>?) {
                // Only an empty non-null list switches to the empty state; processing continues,
                // so an adapter with no rows is still attached later, and a null list leaves
                // visibility unchanged.
                if (t != null && t.isEmpty()){
                    view?.findViewById<RecyclerView>(R.id.storyViewersRecyclerView)?.visibility = View.GONE
                    view?.findViewById<RelativeLayout>(R.id.emptyStateLayout)?.visibility = View.VISIBLE
                }
                val storyViewers = ArrayList<EngagedUserWithMetadataModel>()
                val userIds = ArrayList<Long>()
                t?.forEach {
                    // A viewer without an engaged record gets a default EngagedUserModel, so each
                    // row has a non-null engaged part for the click check below.
                    storyViewers.add(
                        EngagedUserWithMetadataModel(
                        it.userMetadataModel, it.engagedUserModel?:EngagedUserModel()
                    )
                    )
                    // Viewers with a null userId still get a row but add no id, so userIds can be
                    // shorter than storyViewers.
                    it.userMetadataModel.userId?.let { userId -> userIds.add(userId) }
                }
                // The adapter waits for the friendship statuses; every new viewers emission
                // registers another friendship observer on the view lifecycle.
                getViewModel().getFriendStatusMany(userIds).observe(viewLifecycleOwner, object :
                    Observer<List<FriendshipShowManyItemModel>> {
                    override fun onChanged(t: List<FriendshipShowManyItemModel>?) {
                        // The friendship list must be non-null here, or the !! throws before any
                        // adapter is set.
                        val adapter = UserListAdapter(
                            storyViewers, activity as BaseActivity, false, friendshipStatus = t!!,
                            onClickItem = {
                                // Open the profile unless it is private and not followed
                                if (it?.engagedUserModel?.isYouFollowing == true || it?.userMetadataModel?.isPrivate == false){
                                    // Worked cases: public profile (isPrivate false) opens;
                                    // private but followed opens; private and not followed, or
                                    // isPrivate null and not followed, falls to the message.
                                    val data = bundleOf("user" to it?.userMetadataModel)
                                    findNavController().navigate(
                                        R.id.action_storyArchiveDetailFragment_to_userProfileFragment3,
                                        data
                                    )
                                } else {
                                    showPrivateProfileMessage(it?.userMetadataModel?.userName)
                                }
                            }
                        )
                        view?.findViewById<RecyclerView>(R.id.storyViewersRecyclerView)?.adapter = adapter
                    }

                })
            }

        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When BaseFragment returns a cached view, inflation, the argument read and the viewer
        // load are all skipped.
        if (getCachedView() != null)
            return getCachedView()
        val view = inflater.inflate(R.layout.fragment_story_viewers, container, false)
        // "storyItem" must hold a StoryModel; a missing argument or another type makes the cast
        // throw.
        storyList.add(arguments?.getSerializable("storyItem") as StoryModel)
        storyPagerAdapter = StoryListAdapter(storyList)
        view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)?.setOrientation(DSVOrientation.HORIZONTAL)
        view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)?.adapter = storyPagerAdapter
        view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)?.setItemTransitionTimeMillis(Launcher.delayMillis)
        // Items away from the centre are scaled down, to no less than 80% of full size.
        view?.findViewById<DiscreteScrollView>(R.id.storyScrollView)?.setItemTransformer(ScaleTransformer.Builder()
            .setMinScale(0.8f)
            .build())
        // The carousel holds exactly one story on a first build, so index 0 is the argument story.
        loadViewers(storyList[0].storyId, view)
        return view
    }

    override fun clearViewCache() {
        cachedViews?.clear()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so the cache is emptied once the view is torn down.
        clearViewCache()
    }

}
