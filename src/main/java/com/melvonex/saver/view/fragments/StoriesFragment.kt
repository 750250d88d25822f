/*
 * Shows the users who currently have stories in a vertical list and opens StoryViewActivity with a
 * tapped user's id. A loading overlay follows loadingState, a LiveData held in the companion
 * object, so every instance sees one shared value. The list is filled from the view model's story
 * tray only when the stored "isLogin" flag is true; otherwise only the login prompt is visible. A
 * search bar navigates to the search screen and the login button opens LoginActivity.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.adapters.UserStoryHorizontalAdapter
import com.melvonex.saver.view.activities.LoginActivity
import com.melvonex.saver.view.activities.StoryViewActivity
import com.pritador.instalib.models.UserShort
import java.util.UUID

class StoriesFragment : BaseFragment() {

    private var isLoggedIn: Boolean = false

    // Fragment-specific cache
    private var cachedViews: HashMap<Any, Any>? = null

    companion object {
        /**
         * Starts false, so a newly observed view has its overlay hidden until a true value
         * arrives.
         */
        private val loadingState = MutableLiveData<Boolean>(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Use cached view if available
        getCachedView()?.let { return it }
        
        // A UUID stored under "RunningTaskForStory" marks a story task as still running, and its
        // presence is the cue to show the loading overlay.
        if (AppLocator.getAppStorage().getObject(
                "RunningTaskForStory", UUID::class.java, null
            ) != null
        ) {
            view?.findViewById<RelativeLayout>(R.id.lyt_data_loading)?.visibility = View.VISIBLE
        }
        val view = inflater.inflate(R.layout.fragment_stories, container, false)
        // The observer keeps a reference to this inflated view, which the fragment keeps and hands
        // back from getCachedView. It is bound to the fragment's lifecycle, so it goes with it.
        loadingState.observe(this, LoadingObserver(view))
        // Local to this view creation. Each tray emission replaces its entries.
        val stories = ArrayList<UserShort>()

        isLoggedIn = AppLocator.getAppStorage().getBoolean("isLogin", false)
        if (isLoggedIn) {
            view.findViewById<RelativeLayout>(R.id.force_login).visibility = View.GONE
            view.findViewById<NestedScrollView>(R.id.root).visibility = View.VISIBLE
        } else {
            view.findViewById<RelativeLayout>(R.id.force_login).visibility = View.VISIBLE
            view.findViewById<NestedScrollView>(R.id.root).visibility = View.GONE
        }

        // Initialize RecyclerView only if logged in
        if (isLoggedIn) {
            // Each tray emission rebuilds the list from entries that have a user, skipping those
            // without one, then hides the progress indicator whether or not any users were found.
            getViewModel().getStoryUserList().observe(this, Observer { it ->
                it?.let {
                    stories.clear()
                    it.tray?.forEach {
                        it.user?.let { user ->
                            stories.add(user)
                        }
                    }
                    view.findViewById<RelativeLayout>(R.id.lyt_story_progress).visibility = View.GONE
                    // With at least one user a new adapter and vertical layout manager are
                    // installed and the list is shown; with none, only the no-story layout is made
                    // visible.
                    if (stories.size > 0) {
                        val adapter = UserStoryHorizontalAdapter(stories) { user ->
                            val intent =
                                Intent(context, StoryViewActivity::class.java).apply {
                                    // Only the user's pk is passed, so a null pk reaches the
                                    // activity as a null extra.
                                    putExtra("userId", user?.pk)
                                }
                            startActivity(intent)
                        }
                        view.findViewById<RecyclerView>(R.id.recyclerview_story_users).adapter = adapter

                        val linearLayoutManager = LinearLayoutManager(
                            context, LinearLayoutManager.VERTICAL, false
                        )
                        view.findViewById<RecyclerView>(R.id.recyclerview_story_users)?.layoutManager =
                            linearLayoutManager

                        view.findViewById<RecyclerView>(R.id.recyclerview_story_users).visibility = View.VISIBLE
                    } else {
                        view.findViewById<RelativeLayout>(R.id.lyt_no_story).visibility =
                            View.VISIBLE
                    }
                }
            })
        }
        view.findViewById<LinearLayout>(R.id.llSearch).setOnClickListener {
            // The action belongs to the stories destination, so navigation succeeds only while
            // that destination is current.
            findNavController().navigate(R.id.action_storiesFragment_to_searchFragment)
        }

        view.findViewById<RelativeLayout>(R.id.rlLogin).setOnClickListener {
            val intent =
                Intent(activity, LoginActivity::class.java)
            startActivity(intent)
        }

        return view
    }

    override fun clearViewCache() {
        cachedViews?.clear()
    }

    // Clear cache when fragment is destroyed
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Holds the view it was made for and toggles that view's loading overlay: true shows it, false
     * or null hides it.
     */
    private class LoadingObserver(private val view: View) : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            if (t == true) {
                view.findViewById<RelativeLayout>(R.id.lyt_data_loading).visibility = View.VISIBLE
            } else {
                view.findViewById<RelativeLayout>(R.id.lyt_data_loading).visibility = View.GONE
            }

        }
    }
}
