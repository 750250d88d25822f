/*
 * Lists the user's stories ranked by view count, with the ordering picked by the "menuType"
 * argument. MOST_WATCHED and LEAST_WATCHED each select a view-model query whose observer passes
 * every emission to populateList. populateList shows the empty state or attaches a
 * StoryViewCountAdapter. A tap sends the story to openPost, which converts it to a FeedNodeModel
 * and opens PostViewActivity.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.adapters.StoryViewCountAdapter
import com.melvonex.saver.options.SortFilter
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.PostViewActivity
import com.pritador.instalib.database.models.StoryModel
import com.pritador.instalib.models.FeedNodeModel

class StoryListFragment : BaseFragment() {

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
        val view = inflater.inflate(R.layout.fragment_story_list, container, false)
        // "menuType" must be a SortFilter, or the cast throws. Any other value leaves the list
        // without an adapter.
        when(arguments?.get("menuType") as SortFilter){
            SortFilter.MOST_WATCHED -> {
                // Tied to viewLifecycleOwner, so emissions stop when the view is destroyed; each
                // emission builds a fresh adapter.
                getViewModel().getMostViewedStories().observe(viewLifecycleOwner, object : Observer<List<StoryModel>>{
                    override fun onChanged(t: List<StoryModel>?) {
                        populateList(t, view)
                    }

                })
            }
            SortFilter.LEAST_WATCHED -> {
                getViewModel().getLeastViewedStories().observe(viewLifecycleOwner, object : Observer<List<StoryModel>>{
                    override fun onChanged(t: List<StoryModel>?) {
                        populateList(t, view)
                    }

                })

            }
            else -> {}
        }
        return view
    }

    private fun populateList(list: List<StoryModel>?, view: View?){
        // Only an empty non-null list shows the empty state; a null list goes to the else branch
        // and is passed to the adapter as null.
        if (list != null && list.isEmpty()){
            view?.findViewById<RecyclerView>(R.id.storyListRecyclerView)?.visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.emptyStateLayout)?.visibility = View.VISIBLE
        } else {
            // Each tap passes the tapped StoryModel to openPost.
            val adapter = StoryViewCountAdapter(list){
                openPost(it)
            }
            view?.findViewById<RecyclerView>(R.id.storyListRecyclerView)?.adapter = adapter
        }
    }

    fun openPost(storyModel: StoryModel?){
        val data = FeedNodeModel()
        data.sourceUrl = storyModel?.sourceUrl
        // Type 1 is an image; anything else is shown as a video
        data.__typename = if (storyModel?.type == 1) "GraphImage" else "GraphVideo"
        data.id = storyModel?.storyId
        // Same rule as the typename: type 2 gives "GraphVideo" and video true, and a null story
        // also counts as video because null != 1.
        data.video = storyModel?.type != 1
        data.thumbnailUrl = storyModel?.thumbnailUrl
        data.userId = storyModel?.userId
        // Name, picture and full name come from BaseActivity.currentUser, while userId comes from
        // the story; with no current user these three stay null.
        data.userName = BaseActivity.currentUser?.userName
        data.userProfilePicture = BaseActivity.currentUser?.profilePictureUrl
        data.fullName = BaseActivity.currentUser?.fullName
        val intent = Intent(context, PostViewActivity::class.java)
        // The whole FeedNodeModel travels as the "postData" extra.
        intent.putExtra("postData", data)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
