/*
 * Shows a fixed list of story thumbnails, one image per row, indexed by adapter position.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pritador.instalib.database.models.StoryModel

class StoryListAdapter(data: List<StoryModel>) :
    RecyclerView.Adapter<StoryListAdapter.StoryItemHolder>() {
    /**
     * Item count and binding both read this list, so its contents must not change without
     * notifying the adapter.
     */
    private val stories = data

    class StoryItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView.findViewById(R.id.img_post)
    }

    override fun onBindViewHolder(holder: StoryItemHolder, position: Int) {
        // Requests Glide's ALL disk cache strategy, which keeps both the fetched source and the
        // transformed image, so rows scrolled back into view can load from disk instead of
        // downloading again.
        holder.thumbnailView.loadFromUrl(
            stories[position].thumbnailUrl,
            cacheStrategy = DiskCacheStrategy.ALL
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryItemHolder {
        return StoryItemHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_story_selection_list, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return stories.size
    }
}
