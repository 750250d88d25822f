/*
 * Shows a searchable list of short user records, each row with a photo, names, a selection
 * checkbox and a bookmark toggle. The adapter keeps the full list in users and the visible subset
 * in filteredUsers. The filter from getFilter rebuilds the subset from users and swaps it in, and
 * rows are bound by position against that subset. Checkbox changes are written into selectedUsers.
 * A bookmark tap updates the repository, then the in-memory id list, then the stored
 * "BookmarkedUsers" copy, and finally refreshes the icon on the main thread.
 */
package com.melvonex.saver.adapters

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

import androidx.core.os.ConfigurationCompat
import androidx.recyclerview.widget.RecyclerView

import com.melvonex.saver.App
import com.melvonex.saver.AppLocator
import com.melvonex.saver.R
import com.melvonex.saver.utils.inflate
import com.melvonex.saver.utils.loadFromUrl
import com.melvonex.saver.view.activities.BaseActivity
import com.pritador.instalib.InstalibSDK
import com.pritador.instalib.database.models.EngagedUserBookmarkedModel
import com.pritador.instalib.models.UserShort

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchUserListAdapter(userList: List<UserShort>, val onClickItem: (UserShort) -> Unit) :
    RecyclerView.Adapter<SearchUserListAdapter.SearchUserListItemHolder>(), Filterable {

    /**
     * Full unfiltered list; the filter always searches this, not filteredUsers, so successive
     * queries do not narrow each other.
     */
    var users: List<UserShort?> = userList
        private set
    /**
     * Rows actually shown; it starts as a copy of users and is replaced by publishResults or
     * setUsers.
     */
    var filteredUsers: List<UserShort?> = users.toList()
    /**
     * Ids of bookmarked users, loaded once from app storage under "BookmarkedUsers" with an empty
     * array as the default; bind reads it to pick the icon, and bookmark taps mutate it and store
     * it again.
     */
    var bookmarkedUserIds: MutableList<Long>? = AppLocator.getAppStorage().getObject("BookmarkedUsers", emptyArray<Long>().javaClass, emptyArray<Long>())?.toMutableList()

    private var inSelectionMode = false
    /**
     * Users whose checkbox is ticked; membership is tested with contains, so it relies on
     * UserShort equality and survives filtering and view recycling.
     */
    val selectedUsers = arrayListOf<UserShort>()

    /**
     * Replaces both lists and redraws every row; current filter text is not reapplied, so the full
     * list shows until the filter runs again.
     */
    fun setUsers(userList: ArrayList<UserShort>?) {
        users = userList?.toList()!!
        filteredUsers = users.toList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SearchUserListItemHolder, position: Int) {
        // Null entries are skipped, and any exception while binding is swallowed, leaving the
        // recycled row showing whatever it held before.
        try {
            val item = filteredUsers[position]
            if (item != null) {
                holder.bind(item)
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchUserListItemHolder {
        val view: View = parent.inflate(R.layout.item_user_list, false)
        return SearchUserListItemHolder(view)
    }

    override fun getItemCount(): Int {
        return filteredUsers.size
    }

    inner class SearchUserListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(user: UserShort) {
            //user profile photo
            itemView.findViewById<CircleImageView>(R.id.profile_photo)
                .loadFromUrl(user.profile_pic_url)

            // INVISIBLE keeps the name's space in the layout, unlike GONE.
            if (user.full_name.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.txt_name).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.txt_name).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.txt_name).text = user.full_name
            }
            itemView.findViewById<TextView>(R.id.txt_username).text = user.username

            // In selection mode a row tap only flips the checkbox, and the checkbox listener set
            // below then updates selectedUsers; otherwise the tap goes to onClickItem.
            itemView.setOnClickListener {
                if (inSelectionMode) {
                    itemView.findViewById<CheckBox>(R.id.chk_selection).isChecked =
                        !itemView.findViewById<CheckBox>(R.id.chk_selection).isChecked
                } else {
                    onClickItem.invoke(user)
                }
            }

            // The listener is cleared before setting isChecked, because a recycled view still
            // carries the previous user's listener and would otherwise add or remove that user
            // from selectedUsers.
            itemView.findViewById<CheckBox>(R.id.chk_selection).setOnCheckedChangeListener(null)

            if (selectedUsers.contains(user)) {
                itemView.findViewById<CheckBox>(R.id.chk_selection).isChecked = true
            } else {
                itemView.findViewById<CheckBox>(R.id.chk_selection).isChecked = false
            }

            itemView.findViewById<CheckBox>(R.id.chk_selection).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedUsers.add(user)
                } else {
                    selectedUsers.remove(user)
                }
            }

            // The like/comment counters are always hidden in this list.
            itemView.findViewById<LinearLayout>(R.id.lyt_like_comment_count).visibility =
                View.GONE
            // In selection mode the checkbox area is shown and the unfollow and bookmark buttons
            // are hidden; otherwise the checkbox area is hidden and the bookmark is shown.
            if (inSelectionMode) {
                itemView.findViewById<RelativeLayout>(R.id.lyt_chk_selection).visibility =
                    View.VISIBLE
                itemView.findViewById<Button>(R.id.btn_unfollow).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.btn_bookmark).visibility = View.GONE
            } else {
                itemView.findViewById<RelativeLayout>(R.id.lyt_chk_selection).visibility =
                    View.GONE
                itemView.findViewById<ImageView>(R.id.btn_bookmark).visibility = View.VISIBLE
            }

            // Filled icon when the user's pk is in bookmarkedUserIds, outline otherwise, including
            // when the list is null.
            if (bookmarkedUserIds != null && bookmarkedUserIds?.contains(user.pk) == true) {
                itemView.findViewById<ImageView>(R.id.btn_bookmark)
                    .setImageResource(R.drawable.ic_bookmark)
            } else {
                itemView.findViewById<ImageView>(R.id.btn_bookmark)
                    .setImageResource(R.drawable.ic_bookmark_border)
            }

            itemView.findViewById<ImageView>(R.id.btn_bookmark).setOnClickListener {
                // Not yet bookmarked: build a record linking this user's pk to the signed-in app
                // user's id (null when no user is set) and save it.
                if (bookmarkedUserIds != null && bookmarkedUserIds?.contains(user.pk) == false) {
                    val currentAppUser = BaseActivity.currentUser
                    val userId = currentAppUser?.userId

                    val bookmarkedUser = EngagedUserBookmarkedModel().apply {
                        this.userId = user.pk
                        this.ownerUserId = userId
                    }

                    // Repository and storage work run on a background coroutine, and the icon
                    // change is posted back to Main because views may only be touched on the UI
                    // thread; the id is added only after the insert call returns.
                    GlobalScope.launch {
                        InstalibSDK.getRepository().insertBookmarkedUser(bookmarkedUser)
                        bookmarkedUserIds?.add(bookmarkedUser.userId ?: 0)
                        AppLocator.getAppStorage()
                            .storeObject("BookmarkedUsers", bookmarkedUserIds)
                        withContext(Dispatchers.Main) {
                            itemView.findViewById<ImageView>(R.id.btn_bookmark)
                                .setImageResource(R.drawable.ic_bookmark)
                        }
                    }
                } else {
                    // Already bookmarked: delete by pk, drop the id from the list, persist the
                    // list, then switch to the outline icon on Main.
                    GlobalScope.launch {
                        InstalibSDK.getRepository().deleteBookmark(user.pk)
                        bookmarkedUserIds?.remove(user.pk ?: 0)
                        AppLocator.getAppStorage()
                            .storeObject("BookmarkedUsers", bookmarkedUserIds)
                        withContext(Dispatchers.Main) {
                            itemView.findViewById<ImageView>(R.id.btn_bookmark)
                                .setImageResource(R.drawable.ic_bookmark_border)
                        }
                    }
                }
            }
        }
    }


    /**
     * A new filter is created on each call, bound to this adapter.
     */
    override fun getFilter(): Filter {
        return SearchUserListFilter(this)
    }

    inner class SearchUserListFilter(private val mAdapter: SearchUserListAdapter) : Filter() {

        /**
         * Matching is a case-insensitive substring test on username or full name, using the
         * device's first configured locale; e.g. query "Ann" lowercases to "ann" and matches
         * username "joanna". An empty query matches every non-null user with a non-null username
         * or full name, while null entries never match.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val results = FilterResults()
            val locale = ConfigurationCompat.getLocales(App.INSTANCE.applicationContext.resources.configuration)[0]
            val filteredList = arrayListOf<UserShort?>()

            users.forEach {
                if (it?.username?.toLowerCase(locale)?.contains(
                        charSequence.toString().toLowerCase(
                            locale
                        )
                    ) == true
                    || (it?.full_name?.toLowerCase(
                        locale
                    )?.contains(
                        charSequence.toString()
                            .toLowerCase(locale)
                    ) == true)
                ) {
                    filteredList.add(it)
                }
            }
            results.values = filteredList
            results.count = filteredList.size

            return results
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // Runs on the UI thread after performFiltering; the cast holds because
            // performFiltering always stores an ArrayList.
            mAdapter.filteredUsers = filterResults.values as MutableList<UserShort?>
            mAdapter.notifyDataSetChanged()
        }
    }
}
