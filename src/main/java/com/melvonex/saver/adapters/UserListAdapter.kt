/*
 * Shows engaged users in a RecyclerView list, with a name search filter, follow and unfollow
 * buttons, bookmark toggles and optional multi-selection. The filter always reads the full
 * userList and writes its matches into filteredUsers, which is the list the adapter actually
 * displays. Each bound row reads shared adapter state: friendshipStatus decides which follow
 * button shows, selectedUsers and limitReached drive the checkboxes, and bookmarkedUserIds sets
 * the bookmark icon. Follow, unfollow and bookmark actions update the repository on a background
 * coroutine, then switch to the main thread to update the in-memory state and the row or whole
 * list.
 */
package com.melvonex.saver.adapters

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.melvonex.saver.App
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.events.LongListHolder
import com.melvonex.saver.events.LongListWrapper
import com.melvonex.saver.utils.inflate
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.activities.BaseActivity
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.database.models.EngagedUserWithMetadataModel
import com.pritador.instalib.models.FriendshipShowManyItemModel
import com.pritador.instalib.models.UnfollowResponseModel

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

/**
 * userList is the unfiltered source and friendshipStatus holds one entry per user id, used to
 * choose between the follow and unfollow buttons. onClickItem receives a row's user when it is
 * tapped outside selection mode.
 */
class UserListAdapter(
    var userList: List<EngagedUserWithMetadataModel>,
    var activity: BaseActivity,
    var showCounts: Boolean,
    var friendshipStatus: List<FriendshipShowManyItemModel>,
    val onClickItem: ((EngagedUserWithMetadataModel) -> Unit)
) :
    RecyclerView.Adapter<UserListAdapter.UserItemHolder>(), Filterable {

    /**
     * The Android Filter framework runs performFiltering off the UI thread and publishResults on
     * it, so only publishResults touches adapter state.
     */
    inner class UserFilter(private val mAdapter: UserListAdapter) : Filter() {
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val filterResults = FilterResults()

            // Lowercasing uses the first locale in the app's configuration, so matching is
            // case-insensitive for that language's casing rules.
            val locale =
                ConfigurationCompat.getLocales(App.INSTANCE.applicationContext.resources.configuration).get(0)

            val filteredData: ArrayList<EngagedUserWithMetadataModel> = ArrayList()
            // Filtering always scans the full userList rather than the current filteredUsers, so
            // narrowing and then widening a query brings rows back.
            for (item in userList) {
                // A user matches when either the user name or the full name contains the query as
                // a substring. For example, the query "an" matches user name "dan_k" or full name
                // "Anna". An empty query matches every user whose user name or full name is
                // non-null.
                if (item?.userMetadataModel?.userName?.lowercase(locale)?.contains(
                        charSequence.toString().lowercase(locale)
                    ) == true
                    || item?.userMetadataModel?.fullName?.lowercase(locale)
                        ?.contains(
                            charSequence.toString().lowercase(locale)
                        ) == true
                ) {
                    filteredData.add(item)
                }
            }

            filterResults.values = filteredData
            filterResults.count = filteredData.size
            return filterResults
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // Replaces the displayed list wholesale; getItemCount and onBindViewHolder read from
            // this list from now on.
            mAdapter.filteredUsers = filterResults.values as MutableList<EngagedUserWithMetadataModel?>
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Users ticked in selection mode. Membership is tested with contains and remove, so it depends
     * on the model's equals.
     */
    val selectedUsers = ArrayList<EngagedUserWithMetadataModel>()
    private var selectionMode = false
    /**
     * Set once 15 users are selected. While it is true, binding enables only checkboxes that are
     * already checked, so the selection can shrink but not grow.
     */
    private var limitReached = false

    /**
     * Starts as a copy of every user, so the full list shows until a filter result replaces it.
     */
    var filteredUsers: MutableList<EngagedUserWithMetadataModel?> = userList.toMutableList()

    override fun onBindViewHolder(
        holder: UserItemHolder,
        position: Int
    ) {
        try {
            // Positions holding null are left without binding.
            filteredUsers[position]?.let {
                holder.bindApp(it)
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): UserItemHolder {
        return UserItemHolder(parent.inflate(R.layout.item_user_list,false))
    }

    override fun getItemCount(): Int {
        return filteredUsers.size
    }
    
    override fun getFilter(): Filter {
        return UserFilter(this)
    }

    /**
     * Bookmarked ids are loaded once from app storage under "BookmarkedUsers", with an empty array
     * as the default. The bookmark click handler writes the whole list back after each change.
     */
    var bookmarkedUserIds: MutableList<Long>? =
        AppLocator.getAppStorage().getObject(
            "BookmarkedUsers",
            Array<Long>::class.java,
            arrayOf()
        )?.toMutableList()

    inner class UserItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        private var view: View = v

        // Rows are recycled, so every visibility, text and listener is set again on each bind to
        // clear values left over from a previous user.
        fun bindApp(user: EngagedUserWithMetadataModel) {
            view.findViewById<CircleImageView>(R.id.profile_photo)
                .loadFromUrl(user.userMetadataModel.profilePictureUrl, DiskCacheStrategy.ALL)
            if (user.userMetadataModel.fullName.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.txt_name).visibility = View.INVISIBLE
            } else {
                view.findViewById<TextView>(R.id.txt_name).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.txt_name).text = user.userMetadataModel.fullName
            }
            view.findViewById<TextView>(R.id.txt_username).text = user.userMetadataModel.userName
            view.findViewById<Button>(R.id.btn_follow).setOnClickListener {
                // The view model returns an observable result scoped to the activity. Local data
                // changes only when the response status is "ok".
                activity.viewModel.followUser(user.userMetadataModel.userId)
                    .observe(activity, object : Observer<UnfollowResponseModel> {
                        override fun onChanged(response: UnfollowResponseModel?) {
                            if (response?.status == "ok") {
                                // The repository is read and updated off the main thread. The
                                // in-memory friendship entry and the list redraw happen back on
                                // Main, so the row switches to the unfollow button.
                                GlobalScope.launch {
                                    val localUser =
                                        InstalibSDK.getRepository().getEngagedUser(user.userMetadataModel.userId)
                                    if (localUser != null) {
                                        localUser.isYouFollowing = true
                                        InstalibSDK.getRepository().updateEngagedUser(localUser)
                                        withContext(Dispatchers.Main) {
                                            friendshipStatus.firstOrNull { it.id == user.userMetadataModel.userId }
                                                ?.friendship?.following = true
                                            notifyDataSetChanged()
                                            // Posts the followed id so that other screens can
                                            // react to it; a null id is sent as 0.
                                            EventBus.getDefault().post(LongListHolder(arrayListOf(user.userMetadataModel.userId ?: 0)))
                                        }
                                    }
                                }
                            }
                        }
                    })

            }
            view.findViewById<Button>(R.id.btn_unfollow).setOnClickListener {
                // Mirrors the follow flow but clears isYouFollowing and following, and posts a
                // LongListWrapper event instead.
                activity.viewModel.unfollowUser(user.userMetadataModel.userId)
                    .observe(activity, object : Observer<UnfollowResponseModel> {
                        override fun onChanged(response: UnfollowResponseModel?) {
                            if (response?.status == "ok") {
                                GlobalScope.launch {
                                    val localUser =
                                        InstalibSDK.getRepository().getEngagedUser(user.userMetadataModel.userId)
                                    if (localUser != null) {
                                        localUser.isYouFollowing = false
                                        InstalibSDK.getRepository().updateEngagedUser(localUser)

                                        withContext(Dispatchers.Main) {
                                            friendshipStatus.firstOrNull { it.id == user.userMetadataModel.userId }
                                                ?.friendship?.following = false
                                            notifyDataSetChanged()
                                            EventBus.getDefault()
                                                .post(LongListWrapper(arrayListOf(user.userMetadataModel.userId ?: 0)))
                                        }
                                    }
                                }
                            }
                        }
                    })
            }
            // Unfollow shows both when the user is already followed and when a follow request is
            // still pending. Follow shows only when there is no entry or neither flag is set.
            val friendship = friendshipStatus.firstOrNull { it.id == user.userMetadataModel.userId }
            if (friendship != null && friendship.friendship?.following == true) {
                view.findViewById<Button>(R.id.btn_unfollow).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.btn_follow).visibility = View.GONE
            } else if (friendship != null && friendship.friendship?.outgoing_request == true) {
                view.findViewById<Button>(R.id.btn_unfollow).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.btn_follow).visibility = View.GONE
            } else {
                view.findViewById<Button>(R.id.btn_unfollow).visibility = View.GONE
                view.findViewById<Button>(R.id.btn_follow).visibility = View.VISIBLE
            }

            // In selection mode, tapping the row toggles its checkbox. This fires the checkbox
            // listener below, so it goes through the same selection-limit logic.
            view.setOnClickListener {
                if (selectionMode) {
                    view.findViewById<CheckBox>(R.id.chk_selection).isChecked = !view.findViewById<CheckBox>(R.id.chk_selection).isChecked
                } else {
                    onClickItem(user)
                }
            }

            // The old listener is removed before setting isChecked. Otherwise a recycled row's
            // listener from a previous user would fire and add or remove the wrong user in
            // selectedUsers.
            view.findViewById<CheckBox>(R.id.chk_selection).setOnCheckedChangeListener(null)
            if (selectedUsers.contains(user))
                view.findViewById<CheckBox>(R.id.chk_selection).isChecked = true
            else view.findViewById<CheckBox>(R.id.chk_selection).isChecked = false

            // At the limit, a checked box stays enabled so it can be unchecked, while unchecked
            // boxes are disabled.
            if (!limitReached) view.findViewById<CheckBox>(R.id.chk_selection).isEnabled = true
            else view.findViewById<CheckBox>(R.id.chk_selection).isEnabled = view.findViewById<CheckBox>(R.id.chk_selection).isChecked

            // At most 15 users can be selected at once; once the limit is hit, unchecked boxes are disabled
            view.findViewById<CheckBox>(R.id.chk_selection).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Adds the user only below 15. With 14 selected, checking one more makes 15,
                    // so limitReached becomes true and a full redraw disables every unchecked box.
                    if (selectedUsers.size < 15) selectedUsers.add(user)
                    if (selectedUsers.size > 14) {
                        limitReached = true
                        notifyDataSetChanged()
                    } else if (limitReached) {
                        limitReached = false
                        notifyDataSetChanged()
                    }
                } else {
                    // Unchecking from 15 leaves 14, so limitReached is cleared and the list
                    // redraws with all boxes enabled again. Any uncheck below the limit also
                    // triggers a redraw.
                    selectedUsers.remove(user)
                    if (selectedUsers.size < 15) {
                        limitReached = false
                        notifyDataSetChanged()
                    }
                }
                Log.e("setOnClickListener", "setOnClickListener")
                // Shows the maximum-selection warning after any change that leaves exactly 15
                // users selected, including the check that reached the limit.
                if (selectedUsers.size >= 15) {
                    Toast.makeText(view.context, view.context.getString(R.string.batch_unfollow_max_warning), Toast.LENGTH_LONG).show()
                }
            }

            // Like and comment counts come from the engaged-user record and appear only when the
            // adapter was created with showCounts.
            if (showCounts) {
                view.findViewById<LinearLayout>(R.id.lyt_like_comment_count).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.txt_like_count).text =
                    user.engagedUserModel.likedPostsCount.toString()
                view.findViewById<TextView>(R.id.txt_comment_count).text =
                    user.engagedUserModel.commentedPostsCount.toString()
            } else {
                view.findViewById<LinearLayout>(R.id.lyt_like_comment_count).visibility = View.GONE
            }

            // This runs after the friendship block on purpose. In selection mode it overrides that
            // block by hiding both follow buttons and the bookmark icon.
            if (selectionMode) {
                view.findViewById<RelativeLayout>(R.id.lyt_chk_selection).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.btn_unfollow).visibility = View.GONE
                view.findViewById<Button>(R.id.btn_follow).visibility = View.GONE
                view.findViewById<ImageView>(R.id.btn_bookmark).visibility = View.GONE
            } else {
                view.findViewById<RelativeLayout>(R.id.lyt_chk_selection).visibility = View.GONE
                view.findViewById<ImageView>(R.id.btn_bookmark).visibility = View.VISIBLE
            }

            // The icon reflects the cached bookmarkedUserIds, not the repository, so it stays
            // correct only while that list is kept in sync by the handler below.
            if (bookmarkedUserIds?.contains(user.userMetadataModel.userId) == true) {
                view.findViewById<ImageView>(R.id.btn_bookmark)
                    .setImageResource(R.drawable.ic_bookmark)
            } else {
                view.findViewById<ImageView>(R.id.btn_bookmark)
                    .setImageResource(R.drawable.ic_bookmark_border)
            }
            view.findViewById<ImageView>(R.id.btn_bookmark).setOnClickListener {
                // The comparison with false sends a null bookmarkedUserIds to the removal branch,
                // since contains then yields null.
                if (bookmarkedUserIds?.contains(user.userMetadataModel.userId) == false) {
                    val bookmarkedUser = EngagedUserBookmarkedModel()
                    val ownerId = BaseActivity.currentUser?.userId
                    bookmarkedUser.userId = user.userMetadataModel.userId
                    bookmarkedUser.ownerUserId = ownerId
                    // The order is: insert into the repository, add the id to the cached list,
                    // persist the whole list, then switch to Main to show the filled icon. Only
                    // the tapped row's icon is changed; no full list redraw happens.
                    GlobalScope.launch {
                        InstalibSDK.getRepository().insertBookmarkedUser(bookmarkedUser)
                        bookmarkedUserIds?.add(bookmarkedUser.userId ?: 0)
                        AppLocator.getAppStorage().storeObject(
                            "BookmarkedUsers",
                            bookmarkedUserIds
                        )
                        withContext(Dispatchers.Main) {
                            view.findViewById<ImageView>(R.id.btn_bookmark)
                                .setImageResource(R.drawable.ic_bookmark)
                        }
                    }
                } else {
                    // Removal deletes from the repository by user id, then drops the id from the
                    // cache (0 if null), persists the list and restores the outline icon.
                    GlobalScope.launch {
                        InstalibSDK.getRepository().deleteBookmark(user.userMetadataModel.userId)
                        bookmarkedUserIds?.remove(user.userMetadataModel.userId ?: 0)
                        AppLocator.getAppStorage().storeObject("BookmarkedUsers", bookmarkedUserIds)
                        withContext(Dispatchers.Main) {
                            view.findViewById<ImageView>(R.id.btn_bookmark)
                                .setImageResource(R.drawable.ic_bookmark_border)
                        }
                    }
                }
            }
        }
    }
}
