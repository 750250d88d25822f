/*
 * Shows highlight story items as thumbnails and keeps a checkbox selection that survives view
 * recycling. Each bind loads the thumbnail, restores the checkbox from selectedPositions, then
 * wires a listener that keeps selectedPositions and selectedItems in step. A row tap either
 * toggles the checkbox in selection mode or hands the item to onClickItem.
 */
package com.melvonex.saver.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.melvonex.saver.R
import com.melvonex.saver.utils.loadFromUrl
import com.google.android.material.checkbox.MaterialCheckBox
import com.pritador.instalib.models.HightlightItemModel

class HighlightPostAdapter(
    private val items: List<HightlightItemModel>?,
    val onClickItem: (HightlightItemModel?) -> Unit
) : RecyclerView.Adapter<HighlightPostAdapter.ViewHolder>() {
    /**
     * Checkboxes are visible only while this is true, and a row tap then toggles selection instead
     * of calling onClickItem.
     */
    private var selectionMode: Boolean = false
    /**
     * Kept parallel to selectedPositions by the checkbox listener, in the order rows were checked.
     */
    val selectedItems = ArrayList<HightlightItemModel>()
    val selectedPositions = ArrayList<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_post_image, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rootView.findViewById<AppCompatImageView>(R.id.img_post).loadFromUrl(items?.get(position)?.thumbnailUrl)

        // A recycled holder's listener still refers to its previous position, so it is cleared
        // before isChecked is set below; otherwise that stale position would be recorded or
        // dropped.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener(null)

        if (selectedPositions.contains(position)) {
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = true
        } else {
            holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked = false
        }

        // The lambda captures this bind's position: checking row 3 adds 3 and its item, and
        // unchecking removes the value 3 and that item.
        holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedPositions.add(position)
                items?.get(position)?.let { selectedItems.add(it) }
            } else {
                selectedPositions.remove(position)
                items?.get(position)?.let { selectedItems.remove(it) }
            }
        }

        if (selectionMode) {
            holder.rootView.findViewById<CheckBox>(R.id.checkbox).visibility = View.VISIBLE
        } else {
            holder.rootView.findViewById<CheckBox>(R.id.checkbox).visibility = View.GONE
        }

        // Only these two type names change the indicator: a video shows it and an image hides it.
        if (items?.get(position)?.__typename == "GraphStoryVideo") {
            holder.rootView.findViewById<ImageView>(R.id.img_type_indicator).visibility = View.VISIBLE
        } else if (items?.get(position)?.__typename == "GraphStoryImage") {
            holder.rootView.findViewById<ImageView>(R.id.img_type_indicator).visibility = View.GONE
        }

        // In selection mode the tap flips the checkbox, which runs the listener above, so every
        // selection change goes through that one path.
        holder.rootView.setOnClickListener {
            if (selectionMode) {
                holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked =
                    !holder.rootView.findViewById<MaterialCheckBox>(R.id.checkbox).isChecked
            } else {
                onClickItem(items?.get(position))
            }
        }
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)
}
