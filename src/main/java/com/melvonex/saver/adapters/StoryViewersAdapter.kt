/*
 * Lists story viewers, showing each one's round profile photo, user name and view count, and
 * passes the tapped viewer to onClickItem. Each bind reads the entry again by position, and a null
 * viewers list gives zero rows.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pritador.instalib.database.models.UserStoryViewCountModel
import de.hdodenhof.circleimageview.CircleImageView

class StoryViewersAdapter(
    private val viewers: List<UserStoryViewCountModel>?,
    val onClickItem: (UserStoryViewCountModel?) -> Unit
) :
    RecyclerView.Adapter<StoryViewersAdapter.StoryViewersViewHolder>() {


    override fun onBindViewHolder(holder: StoryViewersViewHolder, position: Int) {
        holder.rootView.findViewById<CircleImageView>(R.id.profile_photo).loadFromUrl(
            viewers?.get(position)?.profilePictureUrl,
            DiskCacheStrategy.ALL
        )
        holder.rootView.findViewById<TextView>(R.id.txt_user_name).text =
            viewers?.get(position)?.userName
        // toString is called on a nullable value, so a missing entry or count shows the text
        // "null" instead of an empty field.
        holder.rootView.findViewById<TextView>(R.id.txt_engagemeng_point).text =
            viewers?.get(position)?.views.toString()
        // The click reads the list by the position captured at bind time, not by the holder's
        // current adapter position.
        holder.rootView.setOnClickListener {
            onClickItem(viewers?.get(position))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): StoryViewersViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_story_viewers_analysis_list,
                parent,
                false
            )
        return StoryViewersViewHolder(v)
    }

    override fun getItemCount(): Int {
        return viewers?.size ?: 0
    }

    class StoryViewersViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {}
}
