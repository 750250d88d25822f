/*
 * Lets a logged-in user search accounts and opens a chosen account's profile when it is public or
 * already followed. Before any query the list shows the saved search history; typing three or more
 * characters replaces it with results from the view model, and shorter text empties it. History
 * and search results both write into the single recentUsers list the adapter was built on, then
 * pass it back through setUsers. Picking a user saves them to history, then asks for the
 * friendship state, which decides between opening the profile and requesting a follow. Logged-out
 * users see only the login prompt.
 */
package com.melvonex.saver.view.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.adapters.SearchUserListAdapter
import com.melvonex.saver.models.SearchHistoryEntityModel
import com.melvonex.saver.utils.convertFromUserShort
import com.melvonex.saver.view.activities.BaseActivity
import com.melvonex.saver.view.activities.LoginActivity
import com.pritador.instalib.database.models.InstaUserMetadataModel
import com.pritador.instalib.models.UserShort
import com.pritador.instalib.models.UserTopSearchResponseModel

class SearchFragment : BaseFragment() {

    /**
     * Read from app storage under "isLogin" on each view creation; it picks which layout is
     * visible and whether any list wiring happens.
     */
    private var isLoggedIn: Boolean = false
    /**
     * The query currently observed, kept so the next keystroke can detach it before starting
     * another.
     */
    private var searchResults: LiveData<UserTopSearchResponseModel>? = null
    private var searchAdapter: SearchUserListAdapter? = null
    /**
     * Backing list shared by the adapter, the history observer and the search observer; null until
     * a logged-in view is created.
     */
    var recentUsers: ArrayList<UserShort>? = null
        private set

    // Fragment-specific cache
    private var cachedViews: HashMap<Any, Any>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Use cached view if available
        getCachedView()?.let { return it }

        val view = inflater.inflate(R.layout.fragment_search, container, false)
        isLoggedIn = AppLocator.getAppStorage().getBoolean("isLogin", false)
        if (isLoggedIn) {
            view.findViewById<RelativeLayout>(R.id.force_login).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.root).visibility = View.VISIBLE
        } else {
            view.findViewById<RelativeLayout>(R.id.force_login).visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.root).visibility = View.GONE
        }

        // Initialize RecyclerView only if logged in
        if (isLoggedIn) {
            recentUsers = ArrayList()
            // The list is created on the line above, so this non-null assertion holds.
            searchAdapter = SearchUserListAdapter(recentUsers!!) { user ->
                hideKeyboard()

                // Missing ids fall back to 0 for both the picked user and the current owner.
                val searchHistoryEntityModel = SearchHistoryEntityModel().apply {
                    fullName = user?.full_name
                    userName = user?.username
                    profilePictureUrl = user?.profile_pic_url
                    userId = user?.pk ?: 0L
                    isBlockCheckSearch = false
                    ownerUserId = BaseActivity.currentUser?.userId ?: 0L
                }
                // Saved before the friendship check, so a private account that is not opened still
                // enters the history.
                getViewModel().saveUserSearchHistory(searchHistoryEntityModel)

                getViewModel().getFriendshipShow(user?.pk).observe(viewLifecycleOwner, Observer {
                    // The profile opens when the account is followed or its private flag is false;
                    // a null friendship with an unknown private flag falls through to the follow
                    // request.
                    if ((it?.following == true) || user?.is_private == false) {
                        val userMetadataModel = InstaUserMetadataModel().apply {
                            convertFromUserShort(user)
                        }

                        // Check if fragment is still attached to activity
                        if (isAdded) {
                            // The profile screen receives the converted user and the friendship
                            // result under "user" and "friendship".
                            val bundle = bundleOf("user" to userMetadataModel, "friendship" to it)
                            // If the first action throws, for example when the current destination
                            // has no such action, the second is tried; a failure there is dropped
                            // and the screen stays put.
                            try {
                                findNavController().navigate(R.id.action_searchFragment_to_userProfileFragment3, bundle)
                            } catch (e: Exception) {
                                // Fallback navigation if specific action fails
                                try {
                                    findNavController().navigate(R.id.action_searchFragment_to_userProfileFragment4, bundle)
                                } catch (e2: Exception) {
                                }
                            }
                        }
                    } else {
                        // A follow request is sent and a long toast shown instead of opening the
                        // profile.
                        requestFollow(user?.username)
                        Toast.makeText(context, "پیج مورد نظر خصوصی می باشد \n برای مشاهده این پیج در برنامه باید آن را فالو کنید", Toast.LENGTH_LONG).show()
                    }
                })
            }

            // Each history emission appends its entries to recentUsers and refreshes the adapter;
            // entries carry only name, picture, id and full name, with the other fields null or
            // false.
            getViewModel().getSearchHistoryList().observe(viewLifecycleOwner, Observer {
                it?.forEach { user ->
                    recentUsers?.add(UserShort(user.userName, null, user.profilePictureUrl, false, false, user.userId, user.fullName, false, false, null))
                }
                searchAdapter?.setUsers(recentUsers)
            })

            view.findViewById<RecyclerView>(R.id.searchUserList)?.layoutManager = LinearLayoutManager(context)
            view.findViewById<RecyclerView>(R.id.searchUserList)?.adapter = searchAdapter

            view.findViewById<EditText>(R.id.et_search)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Worked case: "ab" has length 2 and takes the else branch, clearing the list;
                    // "abc" has length 3 and starts a search. A null Editable counts as length 0.
                    if ((s?.length ?: 0) > 2) {
                        // Detaching the previous query first keeps a slower earlier response from
                        // overwriting results for newer text.
                        searchResults?.removeObservers(viewLifecycleOwner)
                        searchResults = getViewModel().searchUsers(s?.toString())
                        searchResults?.observe(viewLifecycleOwner, Observer {
                            // Results replace the whole list, history included, and the last-query
                            // label is hidden.
                            recentUsers?.clear()
                            it?.users?.map { item -> item.user }?.forEach { user ->
                                user?.let { recentUsers?.add(it) }
                            }
                            view.findViewById<TextView>(R.id.txt_last_query).visibility = View.GONE
                            searchAdapter?.setUsers(recentUsers)
                            // Dropped after the first result, so the next query or the else branch
                            // only detaches a query that is still pending.
                            searchResults = null
                        })
                    } else {
                        // Detaching here means a late result for an earlier query cannot refill
                        // the list after the text became short.
                        searchResults?.removeObservers(viewLifecycleOwner)
                        recentUsers?.clear()
                        searchAdapter?.setUsers(recentUsers)
                    }
                }
            })
        }

        // Set up login button
        view.findViewById<RelativeLayout>(R.id.rlSearchLogin).setOnClickListener {
            val intent = Intent(activity, LoginActivity::class.java)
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
}
