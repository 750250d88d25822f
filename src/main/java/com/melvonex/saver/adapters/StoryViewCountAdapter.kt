/*
 * Binds story thumbnails into RecyclerView rows. onCreateViewHolder inflates item_story_list, and
 * onBindViewHolder looks up each row's views by id on every bind. It then loads the thumbnail with
 * Glide, caching all on disk, writes the view count and shows or hides the video icon. The click
 * listener is replaced on every bind, so it holds the model of the row's current position rather
 * than one from an earlier use of the holder.
 */
package com.melvonex.saver.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.inflate
import com.melvonex.saver.utils.loadFromUrl
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pritador.instalib.database.models.StoryModel

/**
 * Shows story thumbnails with view counts. A click passes the model bound at that position, which
 * is null only when the list is null.
 */
class StoryViewCountAdapter(
    private val items: List<StoryModel>?,
    val onClickItem: (StoryModel?) -> Unit,
) :
    RecyclerView.Adapter<StoryViewCountAdapter.StoryListViewHolder>() {
    override fun onBindViewHolder(holder: StoryListViewHolder, position: Int) {
        val model = items?.get(position)
        holder.itemView.setOnClickListener {
            onClickItem(model)
        }
        // A null viewCount writes null, which clears the text a reused holder kept from its
        // previous row.
        holder.itemView.findViewById<TextView>(R.id.story_view_count).text = model?.viewCount?.toString()
        holder.itemView.findViewById<AppCompatImageView>(R.id.imgview)
            .loadFromUrl(model?.thumbnailUrl, DiskCacheStrategy.ALL)
        // Any type other than 1, including a null model, shows the video icon. Both branches set
        // visibility because holders are reused across rows.
        if (model?.type != 1) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon_video).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon_video).visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryListViewHolder {
        // With attachToRoot false, RecyclerView attaches the row itself, and the parent only
        // supplies the layout params.
        val v = parent.inflate(R.layout.item_story_list, false)
        return StoryListViewHolder(v)
    }

    override fun getItemCount(): Int {
        // The list must be non-null here, because a null list throws.
        return items?.size!!
    }

    /**
     * The holder caches no views, so every bind looks them up again with findViewById.
     */
    class StoryListViewHolder(v: View) : RecyclerView.ViewHolder(v) {}
}
