/*
 * Shows users in a horizontal row of round profile pictures with user names and passes the tapped
 * user to onClickItem. A null users list yields no rows.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.pritador.instalib.models.UserShort
import de.hdodenhof.circleimageview.CircleImageView

class UserStoryHorizontalAdapter(
    private val users: MutableList<UserShort>?,
    val onClickItem: (UserShort?) -> Unit
) :
    RecyclerView.Adapter<UserStoryHorizontalAdapter.UserStoryHorizontalViewHolder>() {


    override fun onBindViewHolder(holder: UserStoryHorizontalViewHolder, position: Int) {
        // Every field goes through users?.get(position), so a null list leaves the image URL and
        // the name null rather than throwing.
        holder.rootView.findViewById<CircleImageView>(R.id.img_item_story)
            .loadFromUrl(users?.get(position)?.profile_pic_url)
        holder.rootView.findViewById<AppCompatTextView>(R.id.txt_username).text =
            users?.get(position)?.username
        // The position is the one given to this bind, so if the list changes without a rebind, the
        // click reports whichever user then sits at that index.
        holder.rootView.setOnClickListener {
            onClickItem(users?.get(position))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): UserStoryHorizontalViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_user_story_horizontal,
                parent,
                false,
            )
        return UserStoryHorizontalViewHolder(v)
    }

    override fun getItemCount(): Int {
        return users?.size ?: 0
    }

    class UserStoryHorizontalViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {}
}
