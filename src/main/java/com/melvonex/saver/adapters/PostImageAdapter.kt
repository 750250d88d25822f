/*
 * Shows post thumbnails in a RecyclerView and lets the user pick several of them. Outside
 * selection mode, a tap passes the item and its checkbox to onClickItem. In selection mode, a tap
 * toggles the checkbox instead. The checkbox listener then adds or removes both the position and
 * the item in two parallel lists, which callers read through the getters. Binding the last row
 * calls onBottomReached so more items can be loaded.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.google.android.material.checkbox.MaterialCheckBox
import com.pritador.instalib.models.FeedNodeModel

class PostImageAdapter(
    private val items: MutableList<FeedNodeModel>?,
    val onClickItem: (FeedNodeModel?, MaterialCheckBox) -> Unit,
    private val onBottomReached: () -> Unit
) :
    RecyclerView.Adapter<PostImageAdapter.ViewHolder>() {

    private var isSelectionMode: Boolean = false
    /**
     * Holds positions and selectedItems holds items; the checkbox listener updates both together.
     */
    private val selectedPositions = ArrayList<Int>()
    private val selectedItems = ArrayList<FeedNodeModel>()

    /**
     * Empties both lists in the same call, so every rebound row shows an unchecked, hidden
     * checkbox.
     */
    fun clearSelection() {
        isSelectionMode = false
        notifyDataSetChanged()
        selectedPositions.clear()
        selectedItems.clear()
    }

    fun enterSelectionMode() {
        isSelectionMode = true
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rootView.findViewById<AppCompatImageView>(R.id.img_post)
            .loadFromUrl(items?.get(position)?.thumbnailUrl)

        // The listener captures the position from bind time, so it relies on a rebind after items
        // are inserted or moved.
        holder.rootView.setOnClickListener {
            if (isSelectionMode) {
                holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).let {
                    it.isChecked = !it.isChecked
                }
            } else {
                onClickItem.invoke(items?.get(position),holder.rootView.findViewById(R.id.checkbox))
            }
        }

        // Detaches the listener left by the row's previous binding; otherwise restoring isChecked
        // would add or remove this position through the old listener.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener(null)
        if (selectedPositions.contains(position)) {
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = true
        } else {
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = false
        }
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedPositions.add(position)
                    items?.get(position)?.let { selectedItems.add(it) }
                } else {
                    selectedPositions.remove(position)
                    items?.get(position)?.let { selectedItems.remove(it) }
                }
            }
        val checkBox = holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox)
        if (isSelectionMode) {
            checkBox.visibility = View.VISIBLE
        } else {
            checkBox.visibility = View.GONE
        }

        // A recycled view may still show the previous row's icon, so the else branch hides the
        // indicator for any other type name, and for a null item.
        when (items?.get(position)?.__typename) {
            "GraphVideo" -> {
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility =
                    View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator)
                    .setImageResource(R.drawable.ic_videocam_black_24dp)
            }

            "GraphSidecar" -> {
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility =
                    View.VISIBLE
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator)
                    .setImageResource(R.drawable.ic_post_list_white_24dp)
            }

            else -> {
                holder.rootView.findViewById<AppCompatImageView>(R.id.img_type_indicator).visibility =
                    View.GONE
            }
        }

        // Last item bound: ask for the next page
        if (position == items?.size!! - 1) {
            // For 20 items this fires at position 19. It fires again whenever that row is rebound,
            // such as after notifyDataSetChanged.
            onBottomReached.invoke()
        }
    }

    /**
     * Returns the live list rather than a copy, so later toggles show up in it.
     */
    fun getSelectedItems(): ArrayList<FeedNodeModel> {
        return selectedItems
    }

    fun getSelectedPositions(): ArrayList<Int> {
        return selectedPositions
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_post_image, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder never runs and never indexes it.
        return items?.count() ?: 0
    }

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
